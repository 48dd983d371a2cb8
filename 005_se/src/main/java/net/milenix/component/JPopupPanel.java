/*
 * Draws a rounded, outlined panel that floats in a JFrame's layered pane at the palette layer,
 * above the frame's normal content. show places the panel so its bottom-right corner sits at a
 * point given in the invoker's coordinates, and keeps it there as the layered pane is resized.
 * uninstall detaches both the panel and that resize listener. install only adds the panel to the
 * layer, without sizing, placing or listening. The invoker must be inside a JFrame, otherwise
 * install and show throw.
 */
package net.milenix.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;

import se.dradedex.milenix.MileNixColor;

public class JPopupPanel extends JPanel {
    private ComponentListener listener;
    /**
     * Corner radius in pixels; the rounded shapes take arc width and height as diameters, hence
     * arcs of 2 * RADIUS = 16.
     */
    private static final int RADIUS = 8;

    public JPopupPanel() {
        // Set up basic properties
        setOpaque(false);

        // Set up border
        setBorder(new AbstractBorder() {

            @Override
            public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                g.setColor(MileNixColor.controlShadow);
                // The half-pixel offset and the one-pixel shrink, with pure stroke control, put
                // the one-pixel stroke on pixel centres so the outline is not smeared across two
                // pixel rows.
                g.draw(new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, width - 1, height - 1, 2 * RADIUS, 2 * RADIUS));
                g.dispose();
            }

            @Override
            public Insets getBorderInsets(Component c, Insets insets) {
                insets.set(3, 3, 3, 3);
                return insets;
            }
        });

    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getBackground());
        // The panel is non-opaque and fills only this rounded shape with its background, so the
        // corners outside the arc show whatever lies beneath.
        g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 2 * RADIUS, 2 * RADIUS));
        g.dispose();
    }

    public void uninstall() {
        final JLayeredPane pane = (JLayeredPane) getParent();
        if (pane != null) {
            pane.removeComponentListener(listener);
            pane.remove(this);
            listener = null;
            // Validating and repainting the pane clears the area the panel covered.
            pane.validate();
            pane.repaint();
        }
    }

    public void install(final Component invoker) {
        Window win = SwingUtilities.windowForComponent(invoker);
        if (!(win instanceof JFrame)) {
            throw new RuntimeException("Invoker must be instance of JFrame");
        }
        JFrame frame = (JFrame) win;
        JLayeredPane pane = frame.getLayeredPane();
        pane.remove(this);
        setVisible(true);
        pane.add(this, JLayeredPane.PALETTE_LAYER);
    }

    public void show(final Component invoker, final int x, final int y) {
        Window win = SwingUtilities.windowForComponent(invoker);
        if (!(win instanceof JFrame)) {
            throw new RuntimeException("Invoker must be instance of JFrame");
        }
        JFrame frame = (JFrame) win;
        // When the panel is already showing, this placement is the only work show does.
        adjustLocation(invoker, x, y);
        if (!isShowing()) {
            if (listener != null) {
                frame.getLayeredPane().removeComponentListener(listener);
            }
            JLayeredPane pane = frame.getLayeredPane();
            pane.remove(this);
            setVisible(true);
            pane.add(this, JLayeredPane.PALETTE_LAYER);
            Dimension ps = getPreferredSize();
            setSize(ps);
            // Placement depends on the panel's own size, so it is redone after setSize. For
            // example, a target that converts to (300, 200) in the pane, with a preferred size of
            // 120 by 80, puts the panel at (180, 120).
            adjustLocation(invoker, x, y);

            listener = new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The relocation is deferred with invokeLater so it runs after the current
                    // resize event has been handled. Any earlier listener was removed above, so
                    // only one stays attached.
                    SwingUtilities.invokeLater(() -> adjustLocation(invoker, x, y));
                }
            };
            frame.getLayeredPane().addComponentListener(listener);
            requestFocusInWindow();
        }
    }


    public void adjustLocation(Component rel, final int x, final int y) {
        JFrame frame = (JFrame) SwingUtilities.windowForComponent(rel);
        if (frame != null) {
            Point newLocation = SwingUtilities.convertPoint(rel, x, y, frame.getLayeredPane());
            setLocation(newLocation.x - getWidth(), newLocation.y - getHeight());
        }
    }

}
