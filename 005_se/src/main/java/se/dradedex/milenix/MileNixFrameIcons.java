package se.dradedex.milenix;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The program's window icons in the sizes the platforms pick from, res/milenix-SIZE.png.
 */
public class MileNixFrameIcons {

    private static final int[] SIZES = {16, 20, 32, 48, 64, 128, 256};
    private static MileNixFrameIcons instance;

    private final List<Image> windowIcons;

    private MileNixFrameIcons() {
        List<Image> icons = new ArrayList<>();
        for (int size : SIZES) {
            icons.add(Icons.get("milenix-" + size, size).getImage());
        }
        windowIcons = Collections.unmodifiableList(icons);
    }

    public static synchronized MileNixFrameIcons getInstance() {
        if (instance == null) {
            instance = new MileNixFrameIcons();
        }
        return instance;
    }

    /**
     * The icons from small to large, for Window.setIconImages.
     */
    public List<Image> getWindowIcons() {
        return windowIcons;
    }
}
