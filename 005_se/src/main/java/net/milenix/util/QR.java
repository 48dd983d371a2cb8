package net.milenix.util;

import java.awt.image.BufferedImage;

import io.nayuki.qrcodegen.QrCode;

/**
 * Renders QR codes.
 */
public class QR {

	private QR() {
	}

	/**
	 * The code as an image with scale pixels per module and a quiet zone of border modules.
	 *
	 * @param lightColor RGB of the light modules
	 * @param darkColor RGB of the dark modules
	 */
	public static BufferedImage toImage(QrCode qr, int scale, int border, int lightColor, int darkColor) {
		int size = (qr.size + border * 2) * scale;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				boolean dark = qr.getModule(x / scale - border, y / scale - border);
				image.setRGB(x, y, dark ? darkColor : lightColor);
			}
		}
		return image;
	}
}
