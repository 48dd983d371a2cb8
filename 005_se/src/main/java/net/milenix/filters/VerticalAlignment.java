package net.milenix.filters;

/**
 * Vertical placement of something drawn on an image.
 */
public enum VerticalAlignment {
    top,
    center,
    bottom;

    /**
     * The y position of an item of the given height placed within a height, keeping the margin
     * from the edge it is aligned to.
     */
    public int position(int itemHeight, int height, int margin) {
        switch (this) {
            case top:
                return margin;
            case bottom:
                return height - itemHeight - margin;
            default:
                return (height - itemHeight) / 2;
        }
    }
}
