package se.dradedex.milenix;

/**
 * The size videos are made in. "original" keeps the video's own size, "noProcessing" copies the
 * video as it is; the others fit the video within a frame of their size.
 */
public enum VideoResolution {
    original(0, 0),
    noProcessing(0, 0),
    p360(640, 360),
    p480(854, 480),
    p720(1280, 720),
    p1080(1920, 1080);

    private final int width;
    private final int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
