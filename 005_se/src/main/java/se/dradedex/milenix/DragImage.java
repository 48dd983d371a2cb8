package se.dradedex.milenix;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.JComponent;

import se.dradedex.util.Platform;

/**
 * Util to make drag images that paint crisply on HiDPI screens.
 */
public class DragImage {

    /**
     * Paints into a buffer sized for the scale of the given graphics configuration,
     * so the image stays sharp.
     */
    public static Image paint(int width, int height, GraphicsConfiguration gc, Consumer<Graphics2D> painter) {
        double scaleX = 1;
        double scaleY = 1;
        // macOS draws in logical points so always use 1x scale there
        if (gc != null && !Platform.isMac()) {
            AffineTransform transform = gc.getDefaultTransform();
            scaleX = transform.getScaleX();
            scaleY = transform.getScaleY();
        }
        // Rounded up to whole device pixels, e.g. 100x50 at scale 1.5 gives 150x75. The painter
        // still draws in logical units because the graphics is scaled.
        int w = (int) Math.ceil(width * scaleX);
        int h = (int) Math.ceil(height * scaleY);
        BufferedImage bi = gc != null ? gc.createCompatibleImage(w, h, BufferedImage.TRANSLUCENT)
                : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.scale(scaleX, scaleY);
        painter.accept(g);
        g.dispose();
        return bi;
    }

    public static Image fromComponent(JComponent template, GraphicsConfiguration gc) {
        // A component that is not laid out has zero size, and the image creation rejects a zero
        // size.
        return paint(template.getWidth(), template.getHeight(), gc, template::paint);
    }
}
