/*
 * Paints an antialiased filled circle on a copy of the graphics, centred in a box whose height is
 * the larger of width and diameter. A null colour from the supplier paints nothing.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * A round dot centred in an icon of the given width, in a colour asked for at each paint.
 */
public class DotIcon implements Icon {
    private final int width;
    private final int diameter;
    private final Supplier<Color> color;

    public DotIcon(int width, int diameter, Supplier<Color> color) {
        this.width = width;
        this.diameter = diameter;
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        Color col = color.get();
        if (col == null) return;
        // Drawing on a copy keeps the antialiasing hint and colour out of the caller's graphics;
        // dispose then releases the copy.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(col);
        // Width 12 and diameter 8 give a height of 12, so the dot starts 2 pixels in from both x
        // and y.
        g.fillOval(x + (width - diameter) / 2, y + (getIconHeight() - diameter) / 2, diameter, diameter);
        g.dispose();
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return Math.max(width, diameter);
    }
}
