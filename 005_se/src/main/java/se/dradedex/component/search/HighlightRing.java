package se.dradedex.component.search;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Animator;

import se.dradedex.util.LaF;

/**
 * A ring drawn around a component, painted in the layered pane of its window and
 * animated for a short time to draw attention to the component.
 */
final class HighlightRing extends JComponent {
    private static final float STROKE = 3.5f;
    private static final int PAD = 4;
    private static final int TRAVEL = 12;
    private static final int MAX_ARC = 36;
    private static final int MILLIS = 700;

    private final JComponent comp;
    /** Stroke opacity, set by the animation. */
    private volatile float alpha;

    private HighlightRing(JComponent comp) {
        this.comp = comp;
        setForeground(LaF.isDark() ? new Color(0xE6, 0xE6, 0x00) : new Color(0x00, 0xC8, 0x00));
        setOpaque(false);
    }

    /** Flashes a glowing ring around {@code comp}, placing it in a layered pane of {@code comp}'s window. */
    static void show(JComponent comp) {
        JLayeredPane layers = layeredPane(SwingUtilities.getWindowAncestor(comp));
        if (layers == null) return;   // not in a frame or dialog

        HighlightRing ring = new HighlightRing(comp);
        // Covers the whole layered pane, so the ring can be drawn outside comp's own bounds.
        ring.setBounds(0, 0, layers.getWidth(), layers.getHeight());
        // DRAG_LAYER puts the ring above the window's normal content.
        layers.add(ring, JLayeredPane.DRAG_LAYER);

        Animator.getInstance()
                .playFor(MILLIS, ctrl -> {
                    float t = 1f - ctrl.getCurrentTimeNormalized(); // 1 -> 0
                    // Opacity rises from 0 to 1 over the run. At half time t is 0.5, so alpha is
                    // 0.75.
                    ring.alpha = 1f - t * t;                        // decelerating curve
                    ring.repaintArea();
                })
                .setCycleCount(1).setAutoReverse(true)
                .onDone(() -> SwingUtilities.invokeLater(() -> {
                    // Must be taken before removal, because target() returns null once the ring
                    // has no parent.
                    Rectangle r = ring.area();      // area to repaint once the ring is gone
                    layers.remove(ring);
                    if (r != null) layers.repaint(r);
                }));
    }

    private void repaintArea() {
        Rectangle r = area();
        if (r != null) repaint(r);
    }

    /** The highlighted component in this overlay's coordinates, or {@code null} when not visible. */
    private Rectangle target() {
        if (!comp.isShowing() || getParent() == null) return null;
        // Only the part of comp scrolled into view is ringed. A fully hidden comp gives null.
        Rectangle v = comp.getVisibleRect();    // the part scrolled into view
        if (v.isEmpty()) return null;
        return SwingUtilities.convertRectangle(comp, v, this);
    }

    /** {@link #target()} grown to also cover the ring's stroke, to repaint. */
    private Rectangle area() {
        Rectangle r = target();
        if (r != null) {
            // 4 + 12 + ceil(3.5) = 4, plus 1, gives 21 pixels. That covers the widest ring at
            // alpha 0 plus its stroke.
            int grow = PAD + TRAVEL + (int) Math.ceil(STROKE) + 1;
            r.grow(grow, grow);
        }
        return r;
    }

    /** A transparent overlay, so that clicks pass through to the UI underneath. */
    @Override public boolean contains(int x, int y) {
        return false;
    }

    @Override protected void paintComponent(Graphics g) {
        Rectangle r = target();
        // Read once, so the geometry and the opacity use the same value.
        float a = alpha;
        if (r == null || a <= 0f) return;

        // At alpha 1 the gap is 4 pixels. At alpha 0.5 it is 10 pixels.
        float out = PAD + TRAVEL * (1f - a);    // gap from the component, larger at lower opacity
        // 2.75 pixels, enough that half the stroke plus one pixel stays inside the overlay and is
        // not clipped.
        float edge = STROKE / 2 + 1f;           // keep the stroke inside this component
        float x = Math.max(edge, r.x - out);
        float y = Math.max(edge, r.y - out);
        float w = Math.min(getWidth() - edge, r.x + r.width + out) - x;
        float h = Math.min(getHeight() - edge, r.y + r.height + out) - y;
        // The corner arc never exceeds the shorter side or MAX_ARC.
        float arc = Math.min(Math.min(w, h), MAX_ARC);

        // Hints and composite are set on a copy, so they never leak into the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, a)));
        g2.setColor(getForeground());
        g2.setStroke(new BasicStroke(STROKE));
        g2.draw(new RoundRectangle2D.Float(x, y, w, h, arc, arc));
        g2.dispose();
    }

    private static JLayeredPane layeredPane(Window w) {
        if (w instanceof JFrame) return ((JFrame) w).getLayeredPane();
        if (w instanceof JDialog) return ((JDialog) w).getLayeredPane();
        return null;
    }
}
