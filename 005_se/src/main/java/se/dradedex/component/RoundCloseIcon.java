package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Paints a 16 pixel close mark: an X in a circle, the circle filled while hovered.
 */
public class RoundCloseIcon {
    public static final int SIZE = 16;

    public static void paint(Graphics graphics, int x, int y, Color color, boolean hover) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(x, y);
        g.setColor(color);
        g.setStroke(new BasicStroke(1.2f));
        if (hover) {
            g.fillOval(0, 0, SIZE - 1, SIZE - 1);
            // The X is cut out of the filled circle
            g.setColor(new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue()));
        } else {
            g.drawOval(0, 0, SIZE - 1, SIZE - 1);
        }
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(5, 5, SIZE - 6, SIZE - 6);
        g.drawLine(SIZE - 6, 5, 5, SIZE - 6);
        g.dispose();
    }
}
