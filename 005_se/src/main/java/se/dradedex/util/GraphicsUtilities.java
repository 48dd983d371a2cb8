package se.dradedex.util;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Image size and scaling helpers.
 */
public class GraphicsUtilities {

	private GraphicsUtilities() {
	}

	/**
	 * The size of a width x height image scaled down, keeping its aspect, to fit within bounds.
	 * An image that already fits keeps its size; it is never enlarged. Example: 4000x3000 within
	 * 800x800 gives 800x600.
	 */
	public static Dimension fitWithinBounds(int width, int height, Dimension bounds) {
		if (width <= bounds.width && height <= bounds.height) {
			return new Dimension(width, height);
		}
		if ((long) width * bounds.height > (long) height * bounds.width) {
			return new Dimension(bounds.width, Math.max(1, (int) Math.round((double) height * bounds.width / width)));
		} else {
			return new Dimension(Math.max(1, (int) Math.round((double) width * bounds.height / height)), bounds.height);
		}
	}

	/**
	 * A copy of the image with its own pixel data.
	 */
	public static BufferedImage duplicate(BufferedImage image) {
		return new BufferedImage(image.getColorModel(), image.copyData(null),
				image.isAlphaPremultiplied(), null);
	}

	/**
	 * Scales the image to width x height. When shrinking with higherQuality, the image is halved
	 * in steps until the target size is reached, which keeps detail that a single bilinear or
	 * bicubic step would skip.
	 *
	 * @param hint a RenderingHints.VALUE_INTERPOLATION_* value
	 */
	public static BufferedImage getFasterScaledInstance(BufferedImage img, int width, int height, Object hint, boolean higherQuality) {
		int type = img.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = img;
		int w = img.getWidth(), h = img.getHeight();
		boolean steps = higherQuality && width < w && height < h;
		if (!steps) {
			w = width;
			h = height;
		}
		do {
			if (steps) {
				w = Math.max(w / 2, width);
				h = Math.max(h / 2, height);
			}
			BufferedImage tmp = new BufferedImage(w, h, type);
			Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();
			ret = tmp;
		} while (w != width || h != height);
		return ret;
	}
}
