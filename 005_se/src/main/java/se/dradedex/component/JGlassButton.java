/*
 * Paints its own background and then lets JButton paint the text and icon. The background is a
 * black rounded plate whose opacity follows the model: 0.7 pressed, 0.55 under the pointer, 0.4
 * otherwise, and half of that when disabled. A one-pixel white outline is drawn over it at
 * borderOpacity. The look and feel's fill, border and focus ring are switched off in init, so only
 * this plate shows.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * A button for placing over images: a translucent dark rounded plate with a faint light outline
 * and white text, lighter while the pointer is over it and while pressed.
 */
public class JGlassButton extends JButton {
    private int borderRadius = 6;
    /**
     * An alpha from 0 to 1; AlphaComposite.getInstance rejects values outside that range when the
     * button paints.
     */
    private float borderOpacity = 0.3f;

    public JGlassButton() {
        init();
    }

    public JGlassButton(Action action) {
        super(action);
        init();
    }

    private void init() {
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        // The keys of the view beneath stay with it when the button is pressed
        setFocusable(false);
        setRolloverEnabled(true);
        setForeground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        repaint();
    }

    public float getBorderOpacity() {
        return borderOpacity;
    }

    public void setBorderOpacity(float borderOpacity) {
        this.borderOpacity = borderOpacity;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ButtonModel m = getModel();
        float plate = m.isPressed() ? 0.7f : m.isRollover() ? 0.55f : 0.4f;
        // Java's rounded rectangles take the arc as a diameter, so twice the radius gives corners
        // of borderRadius pixels.
        int arc = 2 * borderRadius;
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, isEnabled() ? plate : plate / 2));
        g.setColor(Color.black);
        g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, borderOpacity));
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g.dispose();
        // Uses the original graphics and not the copy with the changed composite, so the text and
        // icon paint fully opaque.
        super.paintComponent(graphics);
    }
}
