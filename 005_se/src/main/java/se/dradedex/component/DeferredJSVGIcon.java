package se.dradedex.component;

import java.net.URL;

/**
 * An SVG icon from any address, such as a web server, whose size can be set after it is made.
 * The drawing is read when the icon is first painted.
 */
public class DeferredJSVGIcon extends DeferredSVGIcon {

    private static final int DEFAULT_SIZE = 16;

    /**
     * Makes a 16 by 16 icon; setIconSize changes the size.
     */
    public DeferredJSVGIcon(URL url) {
        this(url, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    public DeferredJSVGIcon(URL url, int width, int height) {
        super(url, width, height);
    }

    public void setIconSize(int width, int height) {
        this.width = width;
        this.height = height;
        reset();
    }

    @Override
    public DeferredJSVGIcon cloneMe() {
        DeferredJSVGIcon clone = new DeferredJSVGIcon(url, width, height);
        clone.setAdaptColors(isAdaptColors());
        return clone;
    }
}
