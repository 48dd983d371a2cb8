package net.milenix.filters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.milenix.filterManager.EditableFilter;
import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.PlacedOnPhoto;
import net.milenix.filterManager.Reorientable;

/**
 * Base of the tools that mark parts of the photo: each part runs from one point to another, as
 * shares of the photo, and has a kind, a colour and a thickness. Drag on the image to draw a
 * part; press on a part to select it and drag it to move it; Delete removes the selected part.
 * The parts are kept as one text property, so that filter lists store and copy them.
 */
public abstract class AbstractMarkupTool extends AbstractImageTool implements EditableFilter, PlacedOnPhoto, Reorientable {

    private static final long serialVersionUID = 1L;

    /** How far, in pixels, a part can be missed and still be grabbed. */
    private static final int GRAB = 4;
    /** The smallest part that can be drawn, as a share of the shown image. */
    private static final double MIN_DRAWN = 0.01;

    /** One marked part. */
    protected static final class Part implements Serializable {
        private static final long serialVersionUID = 1L;

        final float x1, y1, x2, y2;
        final String kind;
        final Color color;
        final int thickness;

        Part(float x1, float y1, float x2, float y2, String kind, Color color, int thickness) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.kind = kind;
            this.color = color;
            this.thickness = thickness;
        }

        Part moved(double dx, double dy) {
            return new Part((float) (x1 + dx), (float) (y1 + dy), (float) (x2 + dx), (float) (y2 + dy), kind, color, thickness);
        }

        Part withEnd(double x, double y) {
            return new Part(x1, y1, (float) x, (float) y, kind, color, thickness);
        }

        Part withStyle(String kind, Color color, int thickness) {
            return new Part(x1, y1, x2, y2, kind, color, thickness);
        }

        /** The bounds, as shares of the photo. */
        Rectangle2D bounds() {
            return new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Part)) {
                return false;
            }
            Part p = (Part) o;
            return x1 == p.x1 && y1 == p.y1 && x2 == p.x2 && y2 == p.y2 && kind.equals(p.kind)
                    && color.equals(p.color) && thickness == p.thickness;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x1, y1, x2, y2, kind, color, thickness);
        }
    }

    /** The parts, replaced as a whole on every change, so rendering can read them at any time. */
    private volatile List<Part> parts = Collections.emptyList();

    private transient int selected = -1;
    private transient Point2D.Double dragStart;
    private transient Part dragPart;
    private transient boolean drawing;

    /**
     * Draws one part onto the image.
     *
     * @param a    the start of the part, in pixels of the image
     * @param b    the end of the part, in pixels of the image
     * @param side the shorter side of the photo in pixels of the image, the measure of sizes
     */
    protected abstract void paintPart(BufferedImage image, Graphics2D g, Part part, Point2D a, Point2D b, double side);

    /** A new part from one point to another, in the style set in the controls. */
    protected abstract Part newPart(float x1, float y1, float x2, float y2);

    /** Whether a part is a line, grabbed along its length rather than anywhere in its bounds. */
    protected boolean isLine(Part part) {
        return false;
    }

    /** The selection changed. */
    protected void selectionChanged() {
    }

    protected List<Part> parts() {
        return parts;
    }

    protected void setParts(List<Part> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    protected Part getSelectedPart() {
        List<Part> list = parts;
        return selected >= 0 && selected < list.size() ? list.get(selected) : null;
    }

    /** Replaces the selected part. */
    protected void replaceSelected(Part part) {
        List<Part> list = new ArrayList<>(parts);
        if (selected >= 0 && selected < list.size()) {
            list.set(selected, part);
            setParts(list);
        }
    }

    private void select(int index) {
        if (index != selected) {
            selected = index;
            selectionChanged();
        }
    }

    /** The parts as text: per part, separated by ";", x1,y1,x2,y2,kind,colour,thickness. */
    protected String encodeParts() {
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(String.format(Locale.ROOT, "%s,%s,%s,%s,%s,%08x,%d", p.x1, p.y1, p.x2, p.y2, p.kind,
                    p.color.getRGB(), p.thickness));
        }
        return sb.toString();
    }

    /** Reads parts written by {@link #encodeParts()}. */
    protected void decodeParts(String text) {
        List<Part> list = new ArrayList<>();
        if (text != null && !text.trim().isEmpty()) {
            for (String s : text.split(";")) {
                String[] f = s.trim().split(",");
                if (f.length != 7) {
                    throw new IllegalArgumentException("Not a part: " + s);
                }
                list.add(new Part(Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]),
                        Float.parseFloat(f[3]), f[4], new Color((int) Long.parseLong(f[5], 16), true), Integer.parseInt(f[6])));
            }
        }
        selected = -1;
        setParts(list);
    }

    // --- rendering ----------------------------------------------------------------

    @Override
    public void setPhotoGeometry(FilterGeometry geometry) {
        photoGeometry = geometry;
    }

    @Override
    protected BufferedImage render(BufferedImage image, FilterGeometry geometry) {
        List<Part> list = parts;
        if (list.isEmpty()) {
            return image;
        }
        int w = image.getWidth(), h = image.getHeight();
        double side = photoSide(geometry, w, h);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (Part p : list) {
            paintPart(image, g, p, toPixels(geometry, p.x1, p.y1, w, h), toPixels(geometry, p.x2, p.y2, w, h), side);
        }
        g.dispose();
        return image;
    }

    @Override
    protected void paintEditing(BufferedImage shown) {
        Part p = getSelectedPart();
        if (p == null) {
            return;
        }
        Rectangle2D r = toPixels(previewGeometry, p.bounds(), shown.getWidth(), shown.getHeight());
        int pad = handleSize(shown) / 2;
        Rectangle2D frame = new Rectangle2D.Double(r.getX() - pad, r.getY() - pad, r.getWidth() + 2 * pad, r.getHeight() + 2 * pad);
        Graphics2D g = shown.createGraphics();
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
        g.draw(frame);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 4f));
        g.draw(frame);
        g.dispose();
    }

    // --- parts at a point ---------------------------------------------------------

    /** The topmost part at a point in pixels of an image of the given size, or -1. */
    private int partAt(FilterGeometry geometry, double x, double y, int width, int height) {
        List<Part> list = parts;
        for (int i = list.size() - 1; i >= 0; i--) {
            Part p = list.get(i);
            if (isLine(p)) {
                Point2D a = toPixels(geometry, p.x1, p.y1, width, height);
                Point2D b = toPixels(geometry, p.x2, p.y2, width, height);
                if (Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= GRAB + p.thickness) {
                    return i;
                }
            } else {
                Rectangle2D r = toPixels(geometry, p.bounds(), width, height);
                if (new Rectangle2D.Double(r.getX() - GRAB, r.getY() - GRAB, r.getWidth() + 2 * GRAB,
                        r.getHeight() + 2 * GRAB).contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The part under the pointer in the shown image, or -1. */
    private int partAt(MouseEvent e) {
        Rectangle b = imageBounds(e);
        return partAt(previewGeometry, e.getX() - b.x, e.getY() - b.y, Math.max(1, b.width), Math.max(1, b.height));
    }

    @Override
    public boolean hasPartAt(double screenX, double screenY, int displayWidth, int displayHeight) {
        return partAt(photoGeometry, screenX, screenY, displayWidth, displayHeight) >= 0;
    }

    @Override
    public void selectPartAt(double screenX, double screenY, int displayWidth, int displayHeight) {
        select(partAt(photoGeometry, screenX, screenY, displayWidth, displayHeight));
        refresh();
    }

    @Override
    public boolean hasParts() {
        return !parts.isEmpty();
    }

    // --- editing ------------------------------------------------------------------

    @Override
    public void mouseMoved(MouseEvent e) {
        setCursor(partAt(e) >= 0 ? Cursor.MOVE_CURSOR : Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragStart = toPhoto(e);
        int i = partAt(e);
        select(i);
        dragPart = getSelectedPart();
        drawing = i < 0;
        refresh();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart == null) {
            return;
        }
        Point2D.Double p = toPhoto(e);
        if (drawing) {
            Point2D shown = toImage(e);
            Point2D start = toPixels(previewGeometry, dragStart.x, dragStart.y, 1, 1);
            if (selected < 0 && shown.distance(start) < MIN_DRAWN) {
                return;
            }
            Part part = selected < 0 ? newPart((float) dragStart.x, (float) dragStart.y, (float) p.x, (float) p.y)
                    : getSelectedPart().withEnd(p.x, p.y);
            if (selected < 0) {
                List<Part> list = new ArrayList<>(parts);
                list.add(part);
                setParts(list);
                select(list.size() - 1);
            } else {
                replaceSelected(part);
            }
        } else if (dragPart != null) {
            replaceSelected(dragPart.moved(p.x - dragStart.x, p.y - dragStart.y));
        }
        refresh();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragStart = null;
        dragPart = null;
        drawing = false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && getSelectedPart() != null) {
            List<Part> list = new ArrayList<>(parts);
            list.remove(selected);
            selected = -1;
            setParts(list);
            selectionChanged();
            refresh();
            e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && getSelectedPart() != null) {
            select(-1);
            refresh();
            e.consume();
        }
    }

    @Override
    public void reorient(AffineTransform transform, Dimension frameSize) {
        List<Part> list = new ArrayList<>();
        for (Part p : parts) {
            Point2D a = transform.transform(new Point2D.Float(p.x1, p.y1), null);
            Point2D b = transform.transform(new Point2D.Float(p.x2, p.y2), null);
            list.add(new Part((float) a.getX(), (float) a.getY(), (float) b.getX(), (float) b.getY(), p.kind, p.color, p.thickness));
        }
        setParts(list);
    }

    // --- state --------------------------------------------------------------------

    @Override
    public Object state() {
        return parts;
    }

    @Override
    public boolean isNeutral() {
        return parts.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restore(Object state) {
        selected = -1;
        setParts((List<Part>) state);
    }

    @Override
    public void dispose() {
        super.dispose();
        selected = -1;
    }
}
