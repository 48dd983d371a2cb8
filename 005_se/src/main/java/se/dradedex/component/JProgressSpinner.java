/*
 * Counts nested work and listens to an optional JavaFX boolean; either one keeps a Swing timer
 * running. Every change goes through update, which moves to the event thread before it starts or
 * stops the timer and repaints. Each timer tick advances the phase, and painting fades each spoke
 * by its distance behind that phase.
 */
package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import javafx.beans.value.ObservableBooleanValue;

/**
 * A small spinning wheel that turns while work is going on: between workStarted and workDone
 * calls (which may nest and come from any thread), or while a bound model is true. Idle, it paints
 * nothing.
 */
public class JProgressSpinner extends JComponent {
    private static final int SPOKES = 12;
    /**
     * Number of workStarted calls not yet matched by workDone.
     */
    private int work;
    private boolean modelBusy;
    /**
     * Index, 0 to SPOKES - 1, of the brightest spoke.
     */
    private int phase;
    /**
     * One tick every 80 ms, so a full turn of 12 spokes takes 960 ms.
     */
    private final Timer timer = new Timer(80, e -> {
        phase = (phase + 1) % SPOKES;
        repaint();
    });

    public JProgressSpinner() {
        this(16);
    }

    public JProgressSpinner(int size) {
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(getPreferredSize());
        setOpaque(false);
    }

    public synchronized void workStarted() {
        work++;
        update();
    }

    public synchronized void workDone() {
        // An extra workDone leaves the count at 0 instead of going negative.
        if (work > 0) work--;
        update();
    }

    /**
     * Spins while the model is true.
     */
    public void setModel(ObservableBooleanValue model) {
        // Reading the current value first makes a model that is already true spin at once, without
        // waiting for a change.
        modelBusy = model.get();
        // The listener may run on the JavaFX thread; update defers the Swing work to the event
        // thread.
        model.addListener((o, oldValue, newValue) -> {
            modelBusy = newValue;
            update();
        });
        update();
    }

    public boolean isSpinning() {
        return work > 0 || modelBusy;
    }

    /**
     * isSpinning is checked when the deferred task runs, so several quick changes settle on the
     * latest state.
     */
    private void update() {
        SwingUtilities.invokeLater(() -> {
            if (isSpinning()) timer.start();
            else timer.stop();
            repaint();
        });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (!isSpinning()) return;
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = Math.min(getWidth(), getHeight());
        double r = size / 2.0;
        g.translate(getWidth() / 2.0, getHeight() / 2.0);
        // Stroke width is a tenth of the size but at least 1.5; the default size of 16 gives 1.6.
        g.setStroke(new BasicStroke(Math.max(1.5f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Color c = getForeground() != null ? getForeground() : Color.gray;
        for (int i = 0; i < SPOKES; i++) {
            // The spoke at the phase has age 0 and alpha 255; one behind it has age 1 and 255 -
            // 200/12 = 239; the oldest, age 11, has 255 - 183 = 72.
            int age = (phase - i + SPOKES) % SPOKES;
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - age * 200 / SPOKES));
            // Spoke i points at i * 30 degrees, starting at the positive x axis.
            double a = 2 * Math.PI * i / SPOKES;
            // Each spoke runs from 45% to 90% of the radius, which leaves a hollow centre.
            g.drawLine((int) (Math.cos(a) * r * 0.45), (int) (Math.sin(a) * r * 0.45),
                    (int) (Math.cos(a) * r * 0.9), (int) (Math.sin(a) * r * 0.9));
        }
        g.dispose();
    }
}
