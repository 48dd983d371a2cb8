/*
 * Wraps another icon, painting it offset by the margin and reporting its size grown by twice the
 * margin. A null inner icon gives a blank square 2 * margin on each side.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with an empty margin of the given width around another icon.
 */
public class MarginIcon implements Icon {
    private final int margin;
    private final Icon icon;

    public MarginIcon(int margin, Icon icon) {
        this.margin = margin;
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) icon.paintIcon(c, g, x + margin, y + margin);
    }

    @Override
    public int getIconWidth() {
        // For example, a 16-pixel icon with margin 2 reports 20.
        return (icon != null ? icon.getIconWidth() : 0) + 2 * margin;
    }

    @Override
    public int getIconHeight() {
        return (icon != null ? icon.getIconHeight() : 0) + 2 * margin;
    }
}
