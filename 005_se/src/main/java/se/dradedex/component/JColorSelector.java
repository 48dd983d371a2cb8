package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A colour swatch button working on a text field that holds the colour as "#rrggbb". The swatch
 * shows the colour of the field; a click opens a colour chooser whose choice goes into the field.
 */
public class JColorSelector extends JButton {
    private final JTextComponent textComponent;
    private String title;

    public JColorSelector(JTextComponent textComponent) {
        this.textComponent = textComponent;
        setPreferredSize(new Dimension(34, 22));
        setFocusPainted(false);
        addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, title, getColor(), isAlphaSelectable());
            if (chosen != null) setColor(chosen);
        });
        textComponent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                repaint();
            }
        });
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the colour chooser dialog.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the colour of the text field, or null when it holds none
     */
    public Color getColor() {
        return parse(textComponent.getText());
    }

    public void setColor(Color color) {
        textComponent.setText(color == null ? "" : format(color));
    }

    /**
     * @return true when the chooser offers the transparency of the colour
     */
    protected boolean isAlphaSelectable() {
        return false;
    }

    protected String format(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Reads "#rgb", "#rrggbb" and "#rrggbbaa", with or without the "#".
     */
    protected Color parse(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 3) {
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            if (s.length() == 6) return new Color(Integer.parseInt(s, 16));
            if (s.length() == 8) {
                long v = Long.parseLong(s, 16);
                return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
            }
        } catch (NumberFormatException ex) {
            // not a colour
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int x = 6, y = 5, w = getWidth() - 12, h = getHeight() - 10;
        // A checkerboard under the swatch shows transparency
        for (int i = 0; i < w; i += 4) {
            for (int j = 0; j < h; j += 4) {
                g.setColor(((i + j) / 4) % 2 == 0 ? Color.white : Color.lightGray);
                g.fillRect(x + i, y + j, Math.min(4, w - i), Math.min(4, h - j));
            }
        }
        Color c = getColor();
        if (c != null) {
            g.setColor(c);
            g.fillRect(x, y, w, h);
        }
        g.setColor(Color.gray);
        g.drawRect(x, y, w - 1, h - 1);
        g.dispose();
    }
}
