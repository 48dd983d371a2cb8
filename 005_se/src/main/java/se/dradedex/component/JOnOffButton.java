/*
 * Turns an action into a flat toggle button that usually shows only its icon. Swing's border, fill
 * and focus painting are switched off. paintComponent draws the only visual state itself: a
 * rounded plate in the look and feel's accent colour, strong while selected and faint on rollover.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A flat toggle button for switching a panel on and off: only its icon shows, on a rounded
 * accent-tinted plate while it is on.
 */
public class JOnOffButton extends JToggleButton {

    public JOnOffButton(Action action) {
        super(action);
        // The text is hidden only when the action supplies an icon, so an action without one still
        // shows its name.
        setHideActionText(getIcon() != null);
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // The plate is painted before super so the icon lands on top of it.
        if (isSelected() || getModel().isRollover()) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color accent = UIManager.getColor("Component.accentColor");
            // This fixed blue is used when the look and feel defines no accent colour.
            if (accent == null) accent = new Color(0x2675BF);
            // Alpha 70 marks the selected state and 30 a mere hover; when both hold, selected
            // wins.
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), isSelected() ? 70 : 30));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
            g.dispose();
        }
        super.paintComponent(graphics);
    }
}
