/*
 * Paints one fixed ARGB picture onto each image passed to filter, at a set alignment and opacity.
 * The picture is scaled by the "scale" variable, but its longer side is capped at maxFraction of
 * the image's shorter side. The constructor is private, so getVideoOverlay is the only way in: it
 * draws a 48-pixel play icon into its own image, centres it at 85% opacity and caps it at half the
 * shorter side. filter draws onto the image it is given and returns that same image.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Draws a logo on images. The logo is scaled by the "scale" variable but never covers more than
 * the given fraction of the image's shorter side.
 */
public class LogoFilter implements JAFilter {

    private static final int OVERLAY_SIZE = 48;

    private final BufferedImage logo;
    private final Alignment align;
    private final VerticalAlignment valign;
    private final int opacityPercent;
    private final float maxFraction;

    private LogoFilter(BufferedImage logo, Alignment align, VerticalAlignment valign, int opacityPercent, float maxFraction) {
        this.logo = logo;
        this.align = align;
        this.valign = valign;
        this.opacityPercent = opacityPercent;
        this.maxFraction = maxFraction;
    }

    /**
     * The play sign put on the thumbnails of videos: a white triangle in a dark circle, in the
     * middle of the image.
     */
    public static LogoFilter getVideoOverlay() {
        int s = OVERLAY_SIZE;
        BufferedImage icon = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 120));
        // The circle is inset by one pixel, and the 2-pixel ring is centred two pixels in, so the
        // antialiased edges stay inside the 48-pixel icon.
        g.fill(new Ellipse2D.Float(1, 1, s - 2, s - 2));
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(2));
        g.draw(new Ellipse2D.Float(2, 2, s - 4, s - 4));
        Path2D.Float triangle = new Path2D.Float();
        // With s = 48 the corners fall at (18.24, 13.44), (35.52, 24) and (18.24, 34.56), a
        // triangle pointing right and centred vertically.
        triangle.moveTo(s * 0.38, s * 0.28);
        triangle.lineTo(s * 0.74, s * 0.5);
        triangle.lineTo(s * 0.38, s * 0.72);
        triangle.closePath();
        g.fill(triangle);
        g.dispose();
        return new LogoFilter(icon, Alignment.center, VerticalAlignment.center, 85, 0.5f);
    }

    @Override
    public String getName() {
        return "Logo";
    }

    @Override
    public String getDescription() {
        return "Draws a logo on images";
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        float scale = 1;
        Object s = vars != null ? vars.get("scale") : null;
        if (s instanceof Number) {
            scale = ((Number) s).floatValue();
        }
        // Example: on an 800x600 image with maxFraction 0.5, max is 300; a 48-pixel logo allows at
        // most 300 / 48 = 6.25, so a scale of 2 gives 96 pixels and a scale of 10 is cut down to
        // 300.
        float max = Math.min(bi.getWidth(), bi.getHeight()) * maxFraction;
        float logoScale = Math.min(scale, max / Math.max(logo.getWidth(), logo.getHeight()));
        // The floor of 1 keeps the drawn size positive when the image is tiny or scale is zero or
        // negative.
        int w = Math.max(1, Math.round(logo.getWidth() * logoScale));
        int h = Math.max(1, Math.round(logo.getHeight() * logoScale));
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The percent becomes the source-over alpha, so 85 draws the logo at 0.85.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityPercent / 100f));
        g.drawImage(logo, align.position(w, bi.getWidth(), 0), valign.position(h, bi.getHeight(), 0), w, h, null);
        g.dispose();
        return bi;
    }
}
