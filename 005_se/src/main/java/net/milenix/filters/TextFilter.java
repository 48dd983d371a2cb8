package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Writes a line of text on images, optionally with a shadow. Sizes are multiplied by the "scale"
 * variable, so HiDPI images get the same look. Cloneable, so that the copy the engine makes for
 * each image keeps the settings.
 */
public class TextFilter implements JAFilter, Cloneable {

    private static final int MARGIN = 10;

    private String text = "";
    private int size = 12;
    private Color color = Color.white;
    private Color shadowColor = Color.black;
    private int shadowDistance = 0;
    private int strengthPercent = 100;
    private Alignment align = Alignment.right;
    private VerticalAlignment valign = VerticalAlignment.bottom;

    @Override
    public String getName() {
        return "Text";
    }

    @Override
    public String getDescription() {
        return "Writes a text on images";
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Font size in pixels.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setShadowColor(Color shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * A positive distance offsets the shadow down and to the right; a negative one draws it all
     * around the text as a halo of that width. Zero draws no shadow.
     */
    public void setShadowDistance(int shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    /**
     * Opacity of text and shadow, in percent.
     */
    public void setStrengthPercent(int strengthPercent) {
        this.strengthPercent = strengthPercent;
    }

    public void setAlign(Alignment align) {
        this.align = align;
    }

    public void setValign(VerticalAlignment valign) {
        this.valign = valign;
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        if (text == null || text.isEmpty()) {
            return bi;
        }
        float scale = 1;
        Object s = vars != null ? vars.get("scale") : null;
        if (s instanceof Number) {
            scale = ((Number) s).floatValue();
        }
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(100, strengthPercent)) / 100f));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, Math.round(size * scale))));
        FontMetrics fm = g.getFontMetrics();
        int margin = Math.round(MARGIN * scale);
        int x = align.position(fm.stringWidth(text), bi.getWidth(), margin);
        int y = valign.position(fm.getAscent() + fm.getDescent(), bi.getHeight(), margin) + fm.getAscent();
        int distance = Math.round(shadowDistance * scale);
        if (distance != 0) {
            g.setColor(shadowColor);
            if (distance > 0) {
                g.drawString(text, x + distance, y + distance);
            } else {
                for (int dy = distance; dy <= -distance; dy++) {
                    for (int dx = distance; dx <= -distance; dx++) {
                        if (dx * dx + dy * dy <= distance * distance) {
                            g.drawString(text, x + dx, y + dy);
                        }
                    }
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y);
        g.dispose();
        return bi;
    }
}
