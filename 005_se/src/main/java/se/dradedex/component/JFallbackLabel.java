package se.dradedex.component;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label that falls back to the logical Dialog font, at the same style and size, when its own
 * font cannot show every character of its text (as with some translations).
 */
public class JFallbackLabel extends JLabel {
    private Font preferredFont;

    public JFallbackLabel() {
        preferredFont = getFont();
    }

    @Override
    public void setFont(Font font) {
        preferredFont = font;
        super.setFont(fit(font, getText()));
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        if (preferredFont != null) super.setFont(fit(preferredFont, text));
    }

    private static Font fit(Font font, String text) {
        if (font == null || text == null || font.canDisplayUpTo(text) == -1) return font;
        return new Font(Font.DIALOG, font.getStyle(), font.getSize());
    }
}
