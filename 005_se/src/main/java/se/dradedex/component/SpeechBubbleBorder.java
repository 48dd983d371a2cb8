package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Paints a speech bubble, in the component's background colour, around the component: a rounded
 * box with a tip pointing out at the given hour. Hours 12, 3, 6 and 9 put the tip in the middle of
 * that side; the others put it near a corner, getTipOffset() from the end of the side (11 and 1:
 * top, from left and right; 2 and 4: right side, from top and bottom; 5 and 7: bottom, from right
 * and left; 8 and 10: left side, from bottom and top).
 */
public class SpeechBubbleBorder extends AbstractBorder {
    private static final int TIP = 10;
    private static final int RADIUS = 12;
    private static final int PADDING = 10;
    private static final int TIP_OFFSET = 26;

    private final Hour tipAt;

    public SpeechBubbleBorder(Hour tipAt) {
        this.tipAt = tipAt;
    }

    /**
     * @return the distance of the tip from the end of its side, for tips near a corner
     */
    public int getTipOffset() {
        return TIP_OFFSET;
    }

    private int side() {
        int v = tipAt.value();
        if (v == 11 || v == 12 || v == 1) return 0; // top
        if (v >= 2 && v <= 4) return 1; // right
        if (v >= 5 && v <= 7) return 2; // bottom
        return 3; // left
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(PADDING, PADDING + 4, PADDING, PADDING + 4);
        switch (side()) {
            case 0 -> insets.top += TIP;
            case 1 -> insets.right += TIP;
            case 2 -> insets.bottom += TIP;
            default -> insets.left += TIP;
        }
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
        int side = side();
        int bx = x + (side == 3 ? TIP : 0), by = y + (side == 0 ? TIP : 0);
        int bw = width - (side % 2 == 1 ? TIP : 0) - 1, bh = height - (side % 2 == 0 ? TIP : 0) - 1;
        Area bubble = new Area(new RoundRectangle2D.Float(bx, by, bw, bh, 2 * RADIUS, 2 * RADIUS));

        int v = tipAt.value();
        // Position of the tip along its side
        int along;
        if (side == 0 || side == 2) {
            along = v == 12 || v == 6 ? bx + bw / 2 : v == 11 || v == 7 ? bx + TIP_OFFSET : bx + bw - TIP_OFFSET;
        } else {
            along = v == 3 || v == 9 ? by + bh / 2 : v == 2 || v == 10 ? by + TIP_OFFSET : by + bh - TIP_OFFSET;
        }
        Path2D tip = new Path2D.Float();
        switch (side) {
            case 0 -> { tip.moveTo(along - TIP, by + 1); tip.lineTo(along, y); tip.lineTo(along + TIP, by + 1); }
            case 1 -> { tip.moveTo(bx + bw - 1, along - TIP); tip.lineTo(x + width - 1, along); tip.lineTo(bx + bw - 1, along + TIP); }
            case 2 -> { tip.moveTo(along - TIP, by + bh - 1); tip.lineTo(along, y + height - 1); tip.lineTo(along + TIP, by + bh - 1); }
            default -> { tip.moveTo(bx + 1, along - TIP); tip.lineTo(x, along); tip.lineTo(bx + 1, along + TIP); }
        }
        tip.closePath();
        bubble.add(new Area(tip));

        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c.getBackground());
        g.fill(bubble);
        g.setColor(c.getBackground().darker());
        g.draw(bubble);
        g.dispose();
    }
}
