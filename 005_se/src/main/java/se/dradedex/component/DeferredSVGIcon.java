package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;

import com.formdev.flatlaf.extras.FlatSVGIcon;

/**
 * An icon drawn from an SVG file at the given size. The file is read when the icon is first
 * painted. By default the colours of the drawing adapt to the look and feel (as to a dark theme);
 * setAdaptColors(false) keeps the colours of the file.
 */
public class DeferredSVGIcon implements Icon {
    protected final URL url;
    protected int width;
    protected int height;
    private boolean adaptColors = true;
    private FlatSVGIcon icon;

    public DeferredSVGIcon(URL url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * @return a new icon of the same file and size, with the same colour adaptation
     */
    public DeferredSVGIcon cloneMe() {
        DeferredSVGIcon clone = new DeferredSVGIcon(url, width, height);
        clone.setAdaptColors(adaptColors);
        return clone;
    }

    public boolean isAdaptColors() {
        return adaptColors;
    }

    public void setAdaptColors(boolean adaptColors) {
        this.adaptColors = adaptColors;
        icon = null;
    }

    private synchronized FlatSVGIcon icon() {
        if (icon == null) {
            icon = new FlatSVGIcon(url).derive(width, height);
            // An empty filter maps no colour; without a filter the look and feel's one applies
            if (!adaptColors) icon.setColorFilter(new FlatSVGIcon.ColorFilter());
        }
        return icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon().paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    /**
     * Drops the drawing made so far, so the next paint makes it anew at the current size.
     */
    protected synchronized void reset() {
        icon = null;
    }
}
