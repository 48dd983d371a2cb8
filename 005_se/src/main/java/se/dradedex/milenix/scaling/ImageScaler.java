package se.dradedex.milenix.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

/**
 * Scales images with one of the scaling methods of the settings: "ScaleFast", "ScaleMedium" or
 * "ScaleSmooth".
 */
public abstract class ImageScaler {

    public static final String SCALE_FAST = "ScaleFast";
    public static final String SCALE_MEDIUM = "ScaleMedium";
    public static final String SCALE_SMOOTH = "ScaleSmooth";

    /**
     * The scaling methods, fastest first.
     */
    public static List<String> getScalerNames() {
        return Arrays.asList(SCALE_FAST, SCALE_MEDIUM, SCALE_SMOOTH);
    }

    /**
     * @param method one of the names of getScalerNames; an unknown name gives smooth scaling
     * @param accelerated true to let Java2D, which may use the graphics hardware, do the work
     * @param type the resampling filter of smooth scaling done in software
     */
    public static ImageScaler getScaler(String method, boolean accelerated, CustomScaler.Type type) {
        if (SCALE_FAST.equals(method)) {
            return new Java2DScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
        } else if (SCALE_MEDIUM.equals(method)) {
            return accelerated ? new Java2DScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, true)
                    : new CustomScaler(CustomScaler.Type.STANDARD);
        } else {
            return accelerated && type == CustomScaler.Type.STANDARD
                    ? new Java2DScaler(RenderingHints.VALUE_INTERPOLATION_BICUBIC, true) : new CustomScaler(type);
        }
    }

    /**
     * Scales the image to exactly the given size.
     */
    public abstract BufferedImage scale(Image image, int width, int height);

    static boolean hasAlpha(Image image) {
        return image instanceof BufferedImage && ((BufferedImage) image).getTransparency() != Transparency.OPAQUE;
    }

    static BufferedImage toBufferedImage(Image image, int type) {
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type) {
            return (BufferedImage) image;
        }
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Scales with Graphics2D.drawImage, either in one step or, when shrinking, halving the size
     * in each step until the target size is reached, which keeps bilinear and bicubic
     * interpolation from skipping pixels.
     */
    private static class Java2DScaler extends ImageScaler {

        private final Object interpolation;
        private final boolean progressive;

        Java2DScaler(Object interpolation, boolean progressive) {
            this.interpolation = interpolation;
            this.progressive = progressive;
        }

        @Override
        public BufferedImage scale(Image image, int width, int height) {
            int type = hasAlpha(image) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
            Image current = image;
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            do {
                if (progressive && w / 2 >= width && h / 2 >= height) {
                    w /= 2;
                    h /= 2;
                } else {
                    w = width;
                    h = height;
                }
                BufferedImage step = new BufferedImage(w, h, type);
                Graphics2D g = step.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(current, 0, 0, w, h, null);
                g.dispose();
                current = step;
            } while (w != width || h != height);
            return (BufferedImage) current;
        }
    }
}
