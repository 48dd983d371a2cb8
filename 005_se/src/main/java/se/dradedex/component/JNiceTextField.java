package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A borderless text field on a softly rounded background, for showing a value such as an address
 * in a bar.
 */
public class JNiceTextField extends JTextField {

    public JNiceTextField() {
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color bg = UIManager.getColor("TextField.background");
        g.setColor(bg != null ? bg : Color.white);
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        g.dispose();
        super.paintComponent(graphics);
    }
}
