package net.milenix.filters;

/**
 * Horizontal placement of something drawn on an image.
 */
public enum Alignment {
    left,
    center,
    right;

    /**
     * The x position of an item of the given width placed within a width, keeping the margin
     * from the edge it is aligned to.
     */
    public int position(int itemWidth, int width, int margin) {
        switch (this) {
            case left:
                return margin;
            case right:
                return width - itemWidth - margin;
            default:
                return (width - itemWidth) / 2;
        }
    }
}
