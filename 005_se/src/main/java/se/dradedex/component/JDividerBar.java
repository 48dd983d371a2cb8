/*
 * Paints a one-pixel vertical line in the look and feel's separator colour, or gray when it has
 * none, centred in a strip with MARGIN pixels on each side, which makes it 13 pixels wide.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A thin vertical line separating the parts of a status bar.
 */
public class JDividerBar extends JComponent {
    private static final int MARGIN = 6;

    public JDividerBar() {
        setPreferredSize(new Dimension(2 * MARGIN + 1, 14));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color c = UIManager.getColor("Separator.foreground");
        g.setColor(c != null ? c : Color.gray);
        g.drawLine(MARGIN, 2, MARGIN, getHeight() - 3);
    }
}
