/*
 * Paints its children through an alpha composite whose opacity a 25 ms Swing timer moves by 0.1
 * per tick toward a target: 0 while hiding, 0.45 when dimmed, otherwise 1. setVisible(true) shows
 * the panel at once and fades it up; setVisible(false) only marks it as hiding, and step hides it
 * for real when alpha reaches 0. When the panel has no showing parent, both calls jump straight to
 * the end state.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A panel that fades in when shown and out when hidden. A dimmed panel stays half transparent.
 */
public class JFadePanel extends JPanel {
    private static final float DIMMED = 0.45f;
    private static final float STEP = 0.1f;

    private float alpha = 1f;
    private boolean dimmed;
    private boolean hiding;
    private final Timer timer = new Timer(25, e -> step());

    public JFadePanel() {
        super(new BorderLayout());
        setOpaque(false);
    }

    public JFadePanel(JComponent content) {
        this();
        add(content);
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        fade();
    }

    private float target() {
        return hiding ? 0f : dimmed ? DIMMED : 1f;
    }

    @Override
    public void setVisible(boolean visible) {
        if (getParent() == null || !getParent().isShowing()) {
            // Nothing to animate: takes the end state at once
            hiding = false;
            timer.stop();
            alpha = visible ? target() : 0f;
            super.setVisible(visible);
            return;
        }
        hiding = !visible;
        if (visible) super.setVisible(true);
        fade();
    }

    private void fade() {
        if (alpha != target()) timer.start();
    }

    private void step() {
        float target = target();
        // Clamping to the target lets alpha land on it exactly, so the equality test below stops
        // the timer; going from 1 to 0.45 takes six ticks: 0.9, 0.8, 0.7, 0.6, 0.5, then 0.45.
        alpha = alpha < target ? Math.min(target, alpha + STEP) : Math.max(target, alpha - STEP);
        if (alpha == target) {
            timer.stop();
            if (hiding) {
                hiding = false;
                super.setVisible(false);
            }
        }
        repaint();
    }

    @Override
    public void paint(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paint(g);
        g.dispose();
    }
}
