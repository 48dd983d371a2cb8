package se.dradedex.component;

import java.awt.Color;

import javax.swing.text.JTextComponent;

/**
 * A colour selector that keeps the transparency of the colour too: the text field holds
 * "#rrggbbaa" when the colour is not fully opaque, and the chooser offers the alpha channel.
 */
public class JAlphaColorSelector extends JColorSelector {

    public JAlphaColorSelector(JTextComponent textComponent) {
        super(textComponent);
    }

    @Override
    protected boolean isAlphaSelectable() {
        return true;
    }

    @Override
    protected String format(Color c) {
        return c.getAlpha() == 255 ? super.format(c) : super.format(c) + String.format("%02x", c.getAlpha());
    }
}
