package net.milenix.filters;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JPanel;

import net.milenix.component.JImageComponent;
import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerInterface;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filterManager.FilterProperties;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filterManager.PlacedOnPhoto;
import net.milenix.filterManager.StatefulFilter;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.annotations.Unbound;

/**
 * Base of the image tools of the edit view. A tool keeps its settings as bean properties, so that
 * filter lists can be stored and copied, and renders them onto any image: coordinates are shares
 * of the image and sizes shares of the photo, so the same settings fit the preview, the closeups
 * and the thumbnails.
 * <p>
 * While open, a tool shows its effect on the preview image through the filter manager, with what
 * it adds for editing (frames, handles). It takes the mouse and the keys of the image component
 * of the edit view; pointer positions are read against the image bounds of that component.
 * <p>
 * Tools that are {@link PlacedOnPhoto} keep their coordinates on the photo, before the tools that
 * move it (a crop), and map them through the geometry the pipeline gives them.
 */
public abstract class AbstractImageTool implements MileNixImageFilter, StatefulFilter {

    private static final long serialVersionUID = 1L;

    /** The preview is reduced to this size at most, so editing stays quick. */
    private static final int MAX_PREVIEW = 1600;

    protected transient FilterManagerInterface filterManager;
    /** What the tool works on while open: the image before the tool. */
    protected transient BufferedImage previewImage;
    /** The geometry of the tools before this one on the preview image. */
    protected transient FilterGeometry previewGeometry;
    /** The geometry the pipeline set for the image being rendered. */
    protected transient FilterGeometry photoGeometry;
    private transient JPanel controls;

    /**
     * Builds the settings panel. Its components are named like the tool's properties.
     */
    protected abstract JPanel createControls();

    /**
     * Renders the settings onto the image.
     *
     * @param geometry maps photo coordinates to image coordinates; {@code null} when unknown
     */
    protected abstract BufferedImage render(BufferedImage image, FilterGeometry geometry);

    /** The key of the texts of the tool: its name, and the tool tip under key + "ToolTip". */
    protected abstract String textKey();

    /** The name of the icon of the tool. */
    protected abstract String iconName();

    @Override
    public void init() {
    }

    @Override
    @Unbound
    public JPanel getControls() {
        if (controls == null) {
            controls = createControls();
        }
        return controls;
    }

    @Override
    public BufferedImage renderImage(BufferedImage image) {
        return render(image, this instanceof PlacedOnPhoto ? photoGeometry : null);
    }

    @Override
    public void dispose() {
        previewImage = null;
        previewGeometry = null;
    }

    @Override
    public void setPreviewImage(BufferedImage image) {
        if (image != null && Math.max(image.getWidth(), image.getHeight()) > MAX_PREVIEW) {
            Dimension d = GraphicsUtilities.fitWithinBounds(image.getWidth(), image.getHeight(),
                    new Dimension(MAX_PREVIEW, MAX_PREVIEW));
            image = GraphicsUtilities.getFasterScaledInstance(image, d.width, d.height,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
        }
        previewImage = image;
        previewGeometry = null;
        if (image != null && this instanceof PlacedOnPhoto && filterManager instanceof FilterManager) {
            previewGeometry = new FilterPipeline(((FilterManager) filterManager).getFilterList())
                    .geometryBefore(this, new Dimension(image.getWidth(), image.getHeight()));
        }
        refresh();
    }

    @Override
    public void setFilterManager(FilterManagerInterface filterManager) {
        this.filterManager = filterManager;
    }

    /**
     * Shows the tool's effect on the preview, with what it adds for editing.
     */
    protected void refresh() {
        if (filterManager == null || previewImage == null) {
            return;
        }
        BufferedImage shown = renderEditing(filterManager.cloneBufferedImage(previewImage));
        paintEditing(shown);
        filterManager.setGUIImage(shown);
    }

    /**
     * The preview as shown while editing; by default the tool's effect on it.
     */
    protected BufferedImage renderEditing(BufferedImage image) {
        return render(image, previewGeometry);
    }

    /**
     * Draws frames and handles over the shown image; nothing by default.
     */
    protected void paintEditing(BufferedImage shown) {
    }

    @Override
    public boolean isPrescale() {
        return false;
    }

    @Override
    public boolean isPostscale() {
        return true;
    }

    @Override
    @Unbound
    public String getName() {
        return Msg.get(textKey());
    }

    @Override
    @Unbound
    public FilterProperties getProperties() {
        Icon icon = Icons.small(iconName());
        return new FilterProperties(getName(), icon, Msg.get(textKey() + "ToolTip"));
    }

    /**
     * Where the image is shown in the component of the pointer event: its image bounds when it is
     * an image component, else the whole component.
     */
    protected static Rectangle imageBounds(MouseEvent e) {
        Component c = e.getComponent();
        return c instanceof JImageComponent ? ((JImageComponent) c).getImageBounds() : new Rectangle(c.getSize());
    }

    /**
     * The pointer position as shares of the shown image.
     */
    protected static Point2D.Double toImage(MouseEvent e) {
        Rectangle b = imageBounds(e);
        return new Point2D.Double((e.getX() - b.x) / (double) Math.max(1, b.width),
                (e.getY() - b.y) / (double) Math.max(1, b.height));
    }

    /**
     * How far from a point, as shares of the shown image across and down, the pointer still
     * grabs it.
     */
    protected static Point2D.Double tolerance(MouseEvent e) {
        Rectangle b = imageBounds(e);
        return new Point2D.Double(8.0 / Math.max(1, b.width), 8.0 / Math.max(1, b.height));
    }

    /**
     * The pointer position as shares of the photo, through the preview geometry.
     */
    protected Point2D.Double toPhoto(MouseEvent e) {
        return toPhoto(previewGeometry, toImage(e));
    }

    /** A point of the image as shares of the photo. */
    protected static Point2D.Double toPhoto(FilterGeometry geometry, Point2D p) {
        Point2D.Double q = new Point2D.Double(p.getX(), p.getY());
        if (geometry != null && !geometry.isIdentity()) {
            try {
                geometry.getTransform().inverseTransform(q, q);
            } catch (NoninvertibleTransformException ex) {
                // a geometry of right angles and crops always has an inverse
            }
        }
        return q;
    }

    /** A rectangle of the photo in pixels of an image of the given size. */
    protected static Rectangle2D toPixels(FilterGeometry geometry, Rectangle2D r, int width, int height) {
        Rectangle2D n = r;
        if (geometry != null && !geometry.isIdentity()) {
            n = geometry.getTransform().createTransformedShape(r).getBounds2D();
        }
        return new Rectangle2D.Double(n.getX() * width, n.getY() * height, n.getWidth() * width,
                n.getHeight() * height);
    }

    /** A point of the photo in pixels of an image of the given size. */
    protected static Point2D toPixels(FilterGeometry geometry, double x, double y, int width, int height) {
        Point2D p = new Point2D.Double(x, y);
        if (geometry != null && !geometry.isIdentity()) {
            geometry.getTransform().transform(p, p);
        }
        return new Point2D.Double(p.getX() * width, p.getY() * height);
    }

    /**
     * The shorter side of the photo, in pixels of an image of the given size: the measure of the
     * sizes of the tools, so that they keep their size on the photo whatever is cut off.
     */
    protected static double photoSide(FilterGeometry geometry, int width, int height) {
        if (geometry == null || geometry.isIdentity()) {
            return Math.min(width, height);
        }
        AffineTransform t = geometry.getTransform();
        Point2D across = t.deltaTransform(new Point2D.Double(1, 0), null);
        Point2D down = t.deltaTransform(new Point2D.Double(0, 1), null);
        return Math.min(Math.hypot(across.getX() * width, across.getY() * height),
                Math.hypot(down.getX() * width, down.getY() * height));
    }

    /** The size of the handles drawn over an image shown at the given size. */
    protected static int handleSize(BufferedImage shown) {
        return Math.max(6, Math.min(shown.getWidth(), shown.getHeight()) / 60);
    }

    protected void setCursor(int cursorType) {
        if (filterManager != null) {
            filterManager.setCursor(Cursor.getPredefinedCursor(cursorType));
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
    }
}
