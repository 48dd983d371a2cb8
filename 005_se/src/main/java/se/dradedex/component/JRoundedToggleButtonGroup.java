/*
 * Builds a segmented control from toggle actions. Each action gets one borderless button in an
 * equal-width grid, and a ButtonGroup keeps at most one of them selected. The container paints a
 * dark rounded track, and each selected button paints a lighter rounded plate on top of it.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A row of toggle buttons, one per action, of which one at a time is selected, drawn as a single
 * rounded segmented control. The buttons follow the selected state of their actions.
 */
public class JRoundedToggleButtonGroup extends JComponent {
    private static final int ARC = 12;
    private final ButtonGroup group = new ButtonGroup();

    public JRoundedToggleButtonGroup(ToggleAction... actions) {
        // GridLayout gives every segment the same width, and its 1-pixel gap lets the dark track
        // show as a divider between segments.
        setLayout(new GridLayout(1, actions.length, 1, 0));
        // The 1-pixel empty border leaves a rim of the track visible around the outer buttons.
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        for (ToggleAction action : actions) {
            JToggleButton b = new JToggleButton(action) {
                @Override
                protected void paintComponent(Graphics graphics) {
                    // The plate is drawn before super so the label sits on top; unselected buttons
                    // are fully transparent over the track.
                    if (isSelected()) {
                        Graphics2D g = (Graphics2D) graphics.create();
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g.setColor(selectionColor());
                        g.fillRoundRect(0, 0, getWidth(), getHeight(), ARC, ARC);
                        g.dispose();
                    }
                    super.paintComponent(graphics);
                }
            };
            b.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            b.setContentAreaFilled(false);
            b.setBorderPainted(false);
            b.setFocusPainted(false);
            b.setOpaque(false);
            // Selecting one button in the group deselects the others.
            group.add(b);
            add(b);
        }
    }

    private static Color selectionColor() {
        Color c = UIManager.getColor("Button.background");
        return c != null ? c : Color.white;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color bg = UIManager.getColor("Panel.background");
        if (bg == null) bg = Color.lightGray;
        g.setColor(bg.darker());
        // The track's arc is 2 larger than the buttons' arc, matching its 1-pixel margin on each
        // side.
        g.fillRoundRect(0, 0, getWidth(), getHeight(), ARC + 2, ARC + 2);
        g.dispose();
    }
}
