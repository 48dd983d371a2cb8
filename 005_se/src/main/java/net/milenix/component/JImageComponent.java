package net.milenix.component;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.NamedThreadFactory;

/**
 * Shows an image centered inside an enclosing JViewport. A zoom level from 0 to 1 runs from
 * fitting the viewport up to the full image size. An ImageProvider can reload sharper pixels when
 * the held image is too small for the zoom.
 */
public class JImageComponent extends JComponent {

    @FunctionalInterface
    public interface ImageProvider {

        /**
         * Called on the delayed service thread. wantedSize is the size the image is about to be
         * shown at.
         */
        Image getImage(Dimension wantedSize) throws IOException;
    }
    /**
     * Property that is true whenever worker thread is running.
     */
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();
    /**
     * Number of running load tasks; workingProperty is bound to this being above zero.
     */
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
    /**
     * A single thread, so loads run one at a time in the order they were submitted.
     */
    private ScheduledExecutorService delayedService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Delayed service"));
    private ImageProvider provider;
    private ScheduledFuture imageLoader;
    /**
     * As supplied by the caller; paintComponent turns it into a screen-compatible copy in image
     * and drops it.
     */
    private Image initial;
    private Image image;
    /**
     * Size of the full image, which can exceed the pixel size of the held image. It drives
     * preferred size and image bounds.
     */
    private Dimension fullImageSize = new Dimension();
    private double zoomLevel;

    public JImageComponent() {
        init();
    }

    public JImageComponent(BufferedImage image) {
        setImage(image);
        init();
    }

    private void init() {
        setBackground(MileNixColor.imageBackground);
        setOpaque(true);
        workingProperty.bind(workersProperty.greaterThan(0));
    }

    public Image getImage() {
        return image != null ? image : initial;
    }

    public void setImage(BufferedImage image) {
        if (image != null) {
            setImage(image, new Dimension(image.getWidth(), image.getHeight()));
        } else {
            setImage(null, null);
        }
    }

    public void setImage(Image image, Dimension fullSize) {
        Image oldImage = getImage();
        initial = image;
        this.image = null;
        // Zoom is reset while the full size is still empty; revalidate below picks up the new
        // size.
        fullImageSize = new Dimension();
        zoomToMin();
        if (image != null) {
            if (fullSize != null) {
                fullImageSize = fullSize;
            } else {
                // For an image that is not fully loaded yet, these return -1.
                fullImageSize.width = image.getWidth(null);
                fullImageSize.height = image.getHeight(null);
            }
        }
        revalidate();
        repaint();
        firePropertyChange("image", oldImage, image);
    }

    /**
     * The returned future is not kept in imageLoader, so a later reload does not cancel it; only
     * the caller can.
     */
    public Future setImageAsync(ImageProvider imageProvider, Dimension fullSize) {
        if (imageLoader != null && !imageLoader.isDone()) {
            imageLoader.cancel(true);
        }
        Future future = delayedService.submit(() -> {
            try {
                workStarted();
                // The wanted size is the preferred size at the moment the task runs, not at
                // submission.
                Image loaded = imageProvider.getImage(getPreferredSize());
                SwingUtilities.invokeLater(() -> setImage(loaded, fullSize));
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                workDone();
            }
        });
        return future;
    }

    public void setImageProvider(ImageProvider provider) {
        this.provider = provider;
    }

    /**
     * Debounced: each call cancels any pending load and schedules a new one 200 ms later, so a
     * burst of zoom steps loads only once.
     */
    public void scheduleReload(final Dimension newDim) {
        if (provider == null) {
            throw new IllegalStateException("No image provider installed");
        }
        if (imageLoader != null && !imageLoader.isDone()) {
            imageLoader.cancel(true);
        }
        imageLoader = delayedService.schedule(() -> {
            try {
                workStarted();
                // Keeps fullImageSize and the zoom level, so only the pixels change.
                Image loaded = provider.getImage(newDim);
                SwingUtilities.invokeLater(() -> replaceImage(loaded));
            } catch (IOException ex) {
                System.err.println(ex);
            } finally {
                workDone();
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Replace current image with supplied one, keeping the current full image
     * size.
     *
     * @param fullSizeImage the image to display from now on
     */
    public void replaceImage(Image fullSizeImage) {
        Image oldImage = getImage();
        initial = fullSizeImage;
        image = null;
        firePropertyChange("imageReplaced", oldImage, fullSizeImage);
        repaint();
    }

    private JViewport getParentViewport() {
        Container parent = getParent();
        while (parent != null && !(parent instanceof JViewport)) {
            parent = parent.getParent();
        }
        return (JViewport) parent;
    }

    /**
     * An ImageComponent is considered installed when its surrounding viewport
     * has a non-empty extent. Until this time some parts of alignment and
     * preferred size calculation are suspended.
     *
     * @return true if the parent viewport has a valid size, false otherwise.
     */
    private boolean isInstalled() {
        JViewport viewport = getParentViewport();
        if (viewport == null) {
            return false;
        }
        Dimension bounds = viewport.getExtentSize();
        return bounds.width > 0 && bounds.height > 0;
    }

    @Override
    public Dimension getPreferredSize() {
        boolean installed = isInstalled();
        Dimension pref = new Dimension();
        // Without a viewport extent there is no minimum factor, so the level is used directly as
        // the factor.
        double zoomFactor = zoomLevel;
        if (installed) {
            zoomFactor = toZoomFactor(zoomLevel);
        }
        pref.width = (int) (fullImageSize.width * zoomFactor);
        pref.height = (int) (fullImageSize.height * zoomFactor);
        // Never smaller than the viewport, so the image can be centered in the spare room.
        if (installed) { // It's the parent that determines this
            Dimension bounds = getParentViewport().getExtentSize();
            pref.width = Math.max(pref.width, bounds.width);
            pref.height = Math.max(pref.height, bounds.height);
        }
        return pref;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // Conversion happens once, at first paint; initial is then released so only one copy is
        // held.
        if (image == null && initial != null && initial.getWidth(this) > 0 && initial.getHeight(this) > 0) {
            // Convert the initial image to a screen-compatible one.
            image = getGraphicsConfiguration().createCompatibleImage(initial.getWidth(null), initial.getHeight(null));
            Graphics tmp = image.getGraphics();
            tmp.drawImage(initial, 0, 0, null);
            tmp.dispose();
            initial = null; // release pixels
        }
        if (image != null) {
            // Draw the image centered within the component.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Rectangle bounds = getImageBounds();
            g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
        }
    }

    // We have a full size image that can have any size. We further define a 
    // 0%..100% zoom level that displays the image such that the longest sides
    // fits exactly on the screen (which means that the other side of the image
    // may completely fit on screen too or not). The real current scaling factor
    // may deviate from the calculated "zoom level" since it is constrained by
    // minimum and maximum image size (ie. the size of the full size image).
    private double getMinZoomFactor() {
        // Requires a parent viewport. Example: a 4000x3000 image in an 800x600 extent gives scales
        // 5 and 5, so the factor is 0.2. A 1000x400 image gives 1.25 and 0.67, so the factor is
        // 0.8.
        Dimension bounds = getParentViewport().getExtentSize();

        double widthScale = (double) fullImageSize.width / bounds.width;
        double heightScale = (double) fullImageSize.height / bounds.height;
        double factor = 1.0 / Math.max(widthScale, heightScale);
        return Math.min(factor, 1.0); // Never zoom in automatically
    }

    /**
     * True only if the full image is larger than the viewport in at least one direction.
     */
    public boolean isZoomeable() {
        return getImage() != null && getMinZoomFactor() < 1.0;
    }

    public void zoomToMin() {
        setZoomLevel(0.0);
    }

    // For now we use the image resolution here, but what we really want is
    // "device resolution" the optimal "hardware to screen zoom level".
    void zoomToOneToOne() {
        setZoomLevel(1.0);
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    private Dimension getCachedImageSize() {
        Image im = getImage();
        if (im != null) {
            return new Dimension(im.getWidth(null),
                    im.getHeight(null));
        } else {
            return new Dimension(0, 0);
        }
    }

    public void setZoomLevel(double zoomLevel) {
        // Level 0 is always accepted, and the short-circuit means it needs no viewport. Other
        // levels are ignored unless the image is zoomable.
        if (zoomLevel == 0.0 || isZoomeable()) {
            double oldZoomLevel = this.zoomLevel;
            zoomLevel = Math.max(zoomLevel, 0);
            zoomLevel = Math.min(zoomLevel, 1.0);
            this.zoomLevel = zoomLevel;

            Dimension newDim = getPreferredSize();
            setSize(newDim);

            firePropertyChange("zoomLevel", oldZoomLevel, zoomLevel);
            // Reloads only if the new size exceeds the held image's pixels in either direction.
            // Level 0 never reloads.
            if (zoomLevel > 0 && provider != null
                    && largerThan(newDim, getCachedImageSize())) {
                scheduleReload(newDim);
            }
        }
    }

    public void changeZoomLevel(double delta) {
        setZoomLevel(zoomLevel + delta);
    }

    /**
     * Linear between the minimum factor at level 0 and 1.0 at level 1. Example: a minimum of 0.2
     * at level 0.5 gives 0.6. Out-of-range levels are clamped.
     */
    public double toZoomFactor(double zoomLevel) {
        zoomLevel = Math.max(zoomLevel, 0);
        zoomLevel = Math.min(zoomLevel, 1.0);
        double zoomFactor = zoomLevel;
        if (zoomLevel < 1.0) {
            double minZoomFactor = getMinZoomFactor();
            zoomFactor = minZoomFactor + (1.0 - minZoomFactor) * zoomLevel;
        }
        return zoomFactor;
    }

    /**
     * Get the displayed size of the image.
     *
     * The displayed size has the same ratio as the original image but may be
     * smaller in one direction to fit the available size - if the
     * image needs scaling.
     *
     * @return The size of the displayed image.
     */
    public Dimension getImageSize() {
        Dimension compSize = getSize();
        return GraphicsUtilities.fitWithinBounds(fullImageSize.width,
                fullImageSize.height, compSize);
    }

    /**
     * Get the bounds of the image within the component.
     *
     * @return The bounds, or area used of the image.
     */
    public Rectangle getImageBounds() {
        Dimension bounds = getSize();
        Dimension fitted = GraphicsUtilities.fitWithinBounds(fullImageSize.width, fullImageSize.height, bounds);
        // Centers the fitted image. Example: a 1000x600 component with an 800x600 fit gives x=100,
        // y=0.
        int x = 0, y = 0;
        if (fitted.width < bounds.width) {
            x = (bounds.width - fitted.width) / 2;
        }
        if (fitted.height < bounds.height) {
            y = (bounds.height - fitted.height) / 2;
        }
        return new Rectangle(x, y, fitted.width, fitted.height);
    }

    private static boolean largerThan(Dimension d1, Dimension d2) {
        return d1.width > d2.width || d1.height > d2.height;
    }

    /**
     * Synchronized because load tasks call this and workDone; the count never drops below zero.
     */
    private synchronized void workStarted() {
        workersProperty.set(workersProperty.get() + 1);
    }

    private synchronized void workDone() {
        if (workersProperty.get() > 0) {
            workersProperty.set(workersProperty.get() - 1);
        }
    }
}
