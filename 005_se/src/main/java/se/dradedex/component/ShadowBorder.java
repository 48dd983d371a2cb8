package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A soft drop shadow along the right and bottom edges, fading out over a few pixels.
 */
public class ShadowBorder extends AbstractBorder {
    private static final int SIZE = 5;

    @Override
    public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < SIZE; i++) {
            g.setColor(new Color(0, 0, 0, 60 - i * 60 / SIZE));
            // Each ring lies one pixel further out from the box the border surrounds
            g.drawLine(x + width - SIZE + i, y + SIZE, x + width - SIZE + i, y + height - SIZE + i);
            g.drawLine(x + SIZE, y + height - SIZE + i, x + width - SIZE + i - 1, y + height - SIZE + i);
        }
        g.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, SIZE, SIZE);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(0, 0, SIZE, SIZE);
        return insets;
    }
}
