package se.dradedex.milenix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The colour flag a user gives an album object while reviewing. The order is the cycle order of
 * the review tools: no flag, then red, yellow, blue and green.
 */
public enum Flag {
    NoFlag(null), Select(new Color(0xE0, 0x3C, 0x31)), Second(new Color(0xF2, 0xC1, 0x1D)),
    Review(new Color(0x3A, 0x7B, 0xD5)), Approved(new Color(0x3F, 0xA3, 0x4D));

    private static final int SIZE = 16;
    private static final Color NO_FLAG_COLOR = Color.gray;

    private final Color color;

    Flag(Color color) {
        this.color = color;
    }

    /**
     * The flag's colour, null for NoFlag.
     */
    public Color getColor() {
        return color;
    }

    /**
     * The flag drawn as an outline.
     */
    public Icon getIcon() {
        return getIcon(SIZE, false, NO_FLAG_COLOR);
    }

    /**
     * The flag drawn filled.
     */
    public Icon getSelectedIcon() {
        return getIcon(SIZE, true, NO_FLAG_COLOR);
    }

    /**
     * The flag in a square of the size, filled or as an outline.
     *
     * @param noFlagColor the colour NoFlag is drawn in
     */
    public Icon getIcon(int size, boolean selected, Color noFlagColor) {
        Color c = color != null ? color : noFlagColor;
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float s = size / 16f;
        g.setColor(c);
        g.setStroke(new BasicStroke(Math.max(1f, 1.5f * s)));
        // The pole
        g.drawLine(Math.round(3 * s), Math.round(2 * s), Math.round(3 * s), Math.round(15 * s));
        // The cloth
        Path2D cloth = new Path2D.Float();
        cloth.moveTo(3 * s, 2 * s);
        cloth.lineTo(13 * s, 2 * s);
        cloth.lineTo(10.5f * s, 5.5f * s);
        cloth.lineTo(13 * s, 9 * s);
        cloth.lineTo(3 * s, 9 * s);
        cloth.closePath();
        if (selected && color != null) {
            g.fill(cloth);
        }
        g.draw(cloth);
        g.dispose();
        return new ImageIcon(im);
    }

    @Override
    public String toString() {
        return Msg.get("flag." + name());
    }
}
