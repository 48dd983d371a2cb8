package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Presses a small symbol onto the middle of an image, e.g. a play button onto a video's
 * thumbnail.
 */
public class Stamp {

    private Stamp() {
    }

    public static void press(BufferedImage image, Image stamp) {
        press(image, stamp, 1f);
    }

    /**
     * @param alpha the opacity of the stamp, 0 to 1
     */
    public static void press(BufferedImage image, Image stamp, float alpha) {
        int w = stamp.getWidth(null), h = stamp.getHeight(null);
        if (w <= 0 || h <= 0) {
            return;
        }
        Graphics2D g = image.createGraphics();
        try {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
            g.drawImage(stamp, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, null);
        } finally {
            g.dispose();
        }
    }
}
