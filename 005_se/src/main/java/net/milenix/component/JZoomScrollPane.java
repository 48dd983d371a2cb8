package net.milenix.component;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A scroll pane showing an image that can be zoomed, with the wheel while the menu shortcut key
 * is held, and moved around by dragging. Zooming keeps the middle of the view in place.
 */
public class JZoomScrollPane extends JScrollPane {
    private static final double WHEEL_STEP = 0.1;

    private final JImageComponent imageComponent = new JImageComponent();
    /** Middle of the view, as a fraction of the image component's size. */
    private double centerX = 0.5, centerY = 0.5;
    private boolean zooming;

    public JZoomScrollPane() {
        setViewportView(imageComponent);
        JViewport viewport = getViewport();
        viewport.addChangeListener(e -> {
            if (!zooming) rememberCenter();
        });
        viewport.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The fitting size of the image follows the viewport
                imageComponent.revalidate();
            }
        });
        imageComponent.addPropertyChangeListener("zoomLevel", e -> restoreCenter());
        imageComponent.addMouseWheelListener(e -> {
            if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
                imageComponent.changeZoomLevel(-e.getPreciseWheelRotation() * WHEEL_STEP);
            } else {
                // Plain wheel scrolling is left to the scroll pane
                dispatchEvent(SwingUtilities.convertMouseEvent(imageComponent, e, this));
            }
        });
        MouseAdapter dragger = new MouseAdapter() {
            private Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), viewport);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) return;
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), viewport);
                Point view = viewport.getViewPosition();
                view.translate(start.x - p.x, start.y - p.y);
                scrollTo(view);
                start = p;
            }
        };
        imageComponent.addMouseListener(dragger);
        imageComponent.addMouseMotionListener(dragger);
    }

    public JImageComponent getImageComponent() {
        return imageComponent;
    }

    private void rememberCenter() {
        Dimension size = imageComponent.getSize();
        Rectangle view = getViewport().getViewRect();
        if (size.width > 0 && size.height > 0) {
            centerX = (view.x + view.width / 2.0) / size.width;
            centerY = (view.y + view.height / 2.0) / size.height;
        }
    }

    private void restoreCenter() {
        zooming = true;
        getViewport().doLayout();
        validate();
        Dimension size = imageComponent.getSize();
        Dimension extent = getViewport().getExtentSize();
        scrollTo(new Point((int) (centerX * size.width - extent.width / 2.0),
                (int) (centerY * size.height - extent.height / 2.0)));
        zooming = false;
    }

    private void scrollTo(Point p) {
        Dimension size = imageComponent.getSize();
        Dimension extent = getViewport().getExtentSize();
        p.x = Math.max(0, Math.min(p.x, size.width - extent.width));
        p.y = Math.max(0, Math.min(p.y, size.height - extent.height));
        getViewport().setViewPosition(p);
    }
}
