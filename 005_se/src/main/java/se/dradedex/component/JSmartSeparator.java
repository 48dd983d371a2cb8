/*
 * Draws a horizontal line centred vertically in the component, either across the full width or,
 * when there is text, in two pieces with the text centred between them. The preferred size leaves
 * room for the text plus a gap on each side. The line and text colours come from UIManager, with
 * gray used when the look and feel gives none.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A horizontal separator line in the look and feel's colour, optionally broken in the middle by a
 * text, as in "---- or ----".
 */
public class JSmartSeparator extends JComponent {
    /**
     * Pixels between each line piece and the text; it is counted twice in the preferred width and
     * used on both sides when painting.
     */
    private static final int TEXT_GAP = 8;
    private final String text;
    private final int thickness;

    public JSmartSeparator() {
        this(null, 1);
    }

    /**
     * @param thickness thickness of the line in pixels
     */
    public JSmartSeparator(String text, int thickness) {
        this.text = text;
        // A thickness below 1 is raised to 1, so a line is drawn at all sizes.
        this.thickness = Math.max(1, thickness);
        setFont(UIManager.getFont("Label.font"));
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        // For example, thickness 1 gives height 7 and width 20; with a text 40 pixels wide the
        // width becomes 20 + 40 + 2 * 8 = 76.
        int height = thickness + 6;
        int width = 20;
        if (text != null && !text.isEmpty()) {
            FontMetrics fm = getFontMetrics(getFont());
            height = Math.max(height, fm.getHeight());
            width += fm.stringWidth(text) + 2 * TEXT_GAP;
        }
        return new Dimension(width, height);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so that the colour, font and hint set here do not change the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        Color line = UIManager.getColor("Separator.foreground");
        g.setColor(line != null ? line : Color.gray);
        // For example, height 7 and thickness 1 give y = 3.
        int y = (getHeight() - thickness) / 2;
        if (text == null || text.isEmpty()) {
            g.fillRect(0, y, getWidth(), thickness);
        } else {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            int tw = fm.stringWidth(text);
            // For example, width 100 and text width 40 give tx = 30, a left piece 22 wide, and a
            // right piece starting at 78 and 22 wide.
            int tx = (getWidth() - tw) / 2;
            g.fillRect(0, y, Math.max(0, tx - TEXT_GAP), thickness);
            g.fillRect(tx + tw + TEXT_GAP, y, Math.max(0, getWidth() - tx - tw - TEXT_GAP), thickness);
            Color fg = UIManager.getColor("Label.disabledForeground");
            g.setColor(fg != null ? fg : Color.gray);
            // Puts the baseline where the text's line height sits centred in the component.
            g.drawString(text, tx, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        }
        g.dispose();
    }
}
