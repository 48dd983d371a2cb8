/*
 * Widens the left inset by the icon's width plus a 4-pixel gap so the text starts after the icon,
 * then paints the icon in that space, centred vertically.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * A text field with an icon inside its left edge, such as a search field.
 */
public class JIconTextField extends JSmartTextField {
    private static final int GAP = 4;
    private Icon icon;

    public JIconTextField(int columns) {
        super(columns);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        revalidate();
        repaint();
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        if (icon != null) insets.left += icon.getIconWidth() + GAP;
        return insets;
    }

    @Override
    public Insets getInsets(Insets insets) {
        insets = super.getInsets(insets);
        if (icon != null) insets.left += icon.getIconWidth() + GAP;
        return insets;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (icon != null) {
            // super.getInsets gives the left edge without the icon's widening; adding half the gap
            // places the icon 2 pixels inside it, for example at 5 for a 3-pixel border.
            int x = super.getInsets().left + GAP / 2;
            icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
        }
    }
}
