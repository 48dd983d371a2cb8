package net.milenix.faces;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A layer over the face overlay where frames are drawn, selected, moved and resized with the
 * mouse. What the frames are, and what happens to them, is up to the {@link Model}.
 * <p>
 * Pressing on a frame selects it and dragging moves it; the corners of the selected frame resize
 * it. Dragging elsewhere on the image draws a new frame. A click on the selected frame, or a
 * double click on any, edits its name. The popup trigger opens the frame's menu.
 */
public class FrameLayer extends JComponent {

    /** What the layer shows and edits. */
    public interface Model {
        /** The frames, in the order they are hit: the first one under the pointer wins. */
        List<Object> frames();

        /** The bounds of a frame in the layer's coordinates. */
        Rectangle bounds(Object frame);

        /** Paints what the model adds to a frame. */
        void paintRegion(Graphics2D g2, Object frame, boolean isSelected);

        boolean isResizable(Object frame);

        Object getSelected();

        /** Selects a frame, or nothing with {@code null}. */
        void select(Object frame);

        /** Starts editing the name of a frame. */
        void editName(Object frame);

        /** The frame whose label is at the point, or {@code null}. */
        Object labelAt(Point p);

        /** The image was clicked where there is no frame. */
        void clickedOutside();

        /** A new frame was drawn. */
        void drawn(Rectangle r);

        /** A frame was moved or resized to the rectangle. */
        void changed(Object frame, Rectangle r);

        /** Frames that are on their way, shown dashed. */
        List<Rectangle> pending();

        /** The menu of a frame, or {@code null}. */
        JPopupMenu popupMenu(Object frame);
    }

    /** Size of the corner handles. */
    private static final int HANDLE = 8;
    /** How far the pointer must move before a press becomes a drag. */
    private static final int DRAG_START = 3;
    /** The smallest frame that can be drawn. */
    private static final int MIN_SIZE = 8;
    private static final BasicStroke DASHED = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);

    private enum Mode { NONE, DRAW, MOVE, RESIZE }

    private final FaceOverlay overlay;
    private final Model model;

    private Mode mode = Mode.NONE;
    private Object dragFrame;
    /** The corner held while resizing: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    private int corner;
    private Point pressed;
    private Rectangle start;
    private Rectangle current;
    private boolean moved;
    private boolean wasSelected;

    public FrameLayer(FaceOverlay overlay, Model model) {
        this.overlay = overlay;
        this.model = model;
        setOpaque(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (e.isPopupTrigger()) {
                    showPopup(e);
                    return;
                }
                if (SwingUtilities.isLeftMouseButton(e)) {
                    press(e.getPoint(), e.getClickCount());
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (mode != Mode.NONE) {
                    drag(e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    cancelDrag();
                    showPopup(e);
                } else if (mode != Mode.NONE) {
                    release();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(cursorAt(e.getPoint()));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Whether a frame is being drawn, moved or resized. */
    public boolean isDragging() {
        return mode != Mode.NONE && moved;
    }

    /**
     * Gives up a drag, leaving everything as it was.
     *
     * @return whether there was a drag to give up
     */
    public boolean cancelDrag() {
        boolean dragging = isDragging();
        mode = Mode.NONE;
        dragFrame = null;
        current = null;
        repaint();
        return dragging;
    }

    /** The image bounds in this layer's coordinates. */
    private Rectangle imageBounds() {
        return SwingUtilities.convertRectangle(overlay.getImageComponent(),
                overlay.getImageComponent().getImageBounds(), this);
    }

    /** Only the image takes the mouse; elsewhere it goes to what lies beneath. */
    @Override
    public boolean contains(int x, int y) {
        return imageBounds().contains(x, y) || frameAt(new Point(x, y)) != null;
    }

    private Object frameAt(Point p) {
        for (Object f : model.frames()) {
            Rectangle r = model.bounds(f);
            if (r != null && r.contains(p)) {
                return f;
            }
        }
        return null;
    }

    /** The corner of the selected frame at the point, or -1. */
    private int cornerAt(Point p) {
        Object s = model.getSelected();
        Rectangle r = s == null || !model.isResizable(s) ? null : model.bounds(s);
        if (r == null) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (handle(r, i).contains(p)) {
                return i;
            }
        }
        return -1;
    }

    private static Rectangle handle(Rectangle r, int corner) {
        int x = (corner & 1) == 0 ? r.x : r.x + r.width;
        int y = (corner & 2) == 0 ? r.y : r.y + r.height;
        return new Rectangle(x - HANDLE / 2, y - HANDLE / 2, HANDLE, HANDLE);
    }

    private Cursor cursorAt(Point p) {
        int c = cornerAt(p);
        if (c >= 0) {
            return Cursor.getPredefinedCursor(c == 0 ? Cursor.NW_RESIZE_CURSOR : c == 1 ? Cursor.NE_RESIZE_CURSOR
                    : c == 2 ? Cursor.SW_RESIZE_CURSOR : Cursor.SE_RESIZE_CURSOR);
        }
        if (frameAt(p) != null || model.labelAt(p) != null) {
            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    private void press(Point p, int clicks) {
        pressed = p;
        moved = false;
        int c = cornerAt(p);
        if (c >= 0) {
            dragFrame = model.getSelected();
            corner = c;
            start = model.bounds(dragFrame);
            mode = Mode.RESIZE;
            return;
        }
        Object f = frameAt(p);
        if (f == null) {
            Object labelled = model.labelAt(p);
            if (labelled != null) {
                model.select(labelled);
                model.editName(labelled);
                return;
            }
            model.clickedOutside();
            start = new Rectangle(p);
            mode = Mode.DRAW;
            return;
        }
        wasSelected = f == model.getSelected();
        model.select(f);
        if (clicks >= 2) {
            model.editName(f);
            return;
        }
        dragFrame = f;
        start = model.bounds(f);
        mode = Mode.MOVE;
    }

    private void drag(Point p) {
        int dx = p.x - pressed.x;
        int dy = p.y - pressed.y;
        if (!moved && Math.abs(dx) < DRAG_START && Math.abs(dy) < DRAG_START) {
            return;
        }
        moved = true;
        Rectangle ib = imageBounds();
        switch (mode) {
            case DRAW:
                current = new Rectangle(pressed);
                current.add(p);
                current = current.intersection(ib);
                break;
            case MOVE:
                current = new Rectangle(start);
                current.x = Math.max(ib.x, Math.min(ib.x + ib.width - start.width, start.x + dx));
                current.y = Math.max(ib.y, Math.min(ib.y + ib.height - start.height, start.y + dy));
                break;
            case RESIZE:
                // The opposite corner stays where it is.
                Point fixed = new Point((corner & 1) == 0 ? start.x + start.width : start.x,
                        (corner & 2) == 0 ? start.y + start.height : start.y);
                current = new Rectangle(fixed);
                current.add(p);
                current = current.intersection(ib);
                break;
            default:
                break;
        }
        repaint();
    }

    private void release() {
        Mode m = mode;
        Object frame = dragFrame;
        Rectangle r = current;
        boolean dragged = moved;
        mode = Mode.NONE;
        dragFrame = null;
        current = null;
        repaint();
        if (!dragged) {
            // A click on the frame that was already selected names it.
            if (m == Mode.MOVE && wasSelected) {
                model.editName(frame);
            }
            return;
        }
        if (r == null || r.width < MIN_SIZE || r.height < MIN_SIZE) {
            return;
        }
        if (m == Mode.DRAW) {
            model.drawn(r);
        } else if (!r.equals(start)) {
            model.changed(frame, r);
        }
    }

    private void showPopup(MouseEvent e) {
        Object f = frameAt(e.getPoint());
        if (f == null) {
            return;
        }
        model.select(f);
        JPopupMenu menu = model.popupMenu(f);
        if (menu != null) {
            menu.show(this, e.getX(), e.getY());
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Object selected = model.getSelected();
            for (Object f : model.frames()) {
                model.paintRegion(g2, f, f == selected);
            }
            g2.setStroke(DASHED);
            g2.setColor(Color.WHITE);
            for (Rectangle r : model.pending()) {
                g2.draw(r);
            }
            if (current != null) {
                FaceOverlay.paintFrame(g2, current, FaceOverlay.FrameStyle.EDITING);
            } else if (selected != null && model.bounds(selected) != null) {
                Rectangle r = model.bounds(selected);
                FaceOverlay.paintFrame(g2, r, FaceOverlay.FrameStyle.EDITING);
                if (model.isResizable(selected)) {
                    for (int i = 0; i < 4; i++) {
                        Rectangle h = handle(r, i);
                        g2.setColor(Color.WHITE);
                        g2.fill(h);
                        g2.setColor(Color.BLACK);
                        g2.draw(h);
                    }
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
