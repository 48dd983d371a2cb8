package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

/**
 * Turns images upright according to their EXIF orientation, and resets the orientation tag of
 * files whose pixels are already upright.
 */
public class RotationSupport {

	private static final int TAG_ORIENTATION = 0x0112;

	private RotationSupport() {
	}

	/**
	 * Returns the image turned and mirrored as the orientation says, or the image itself for
	 * normal.
	 */
	public static BufferedImage adjustOrientation(BufferedImage bi, Orientation o) {
		if (o == null || o == Orientation.normal) {
			return bi;
		}
		int w = bi.getWidth(), h = bi.getHeight();
		int dw = o.isRotated() ? h : w, dh = o.isRotated() ? w : h;
		AffineTransform t;
		switch (o.getAngle()) {
		case 90: // counter-clockwise: (x, y) goes to (y, w - x)
			t = new AffineTransform(0, -1, 1, 0, 0, w);
			break;
		case 180:
			t = new AffineTransform(-1, 0, 0, -1, w, h);
			break;
		case 270: // clockwise: (x, y) goes to (h - y, x)
			t = new AffineTransform(0, 1, -1, 0, h, 0);
			break;
		default:
			t = new AffineTransform();
		}
		if (o.isFlipped()) {
			t.preConcatenate(new AffineTransform(-1, 0, 0, 1, dw, 0));
		}
		int type = bi.getType() == BufferedImage.TYPE_CUSTOM || bi.getType() == BufferedImage.TYPE_BYTE_INDEXED
				? (bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB)
				: bi.getType();
		BufferedImage result = new BufferedImage(dw, dh, type);
		Graphics2D g = result.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.drawImage(bi, t, null);
		} finally {
			g.dispose();
		}
		return result;
	}

	/**
	 * Turns the image upright according to the EXIF orientation stored in file. Files without a
	 * readable orientation leave the image as it is.
	 */
	public static BufferedImage adjustOrientation(BufferedImage bi, File file) {
		return adjustOrientation(bi, getOrientation(file));
	}

	private static Orientation getOrientation(File file) {
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (dir != null && dir.containsTag(TAG_ORIENTATION)) {
				return Orientation.of(dir.getInt(TAG_ORIENTATION));
			}
		} catch (ImageProcessingException | IOException | com.drew.metadata.MetadataException | RuntimeException ex) {
			// Unreadable metadata counts as normal orientation
		}
		return Orientation.normal;
	}

	/**
	 * Overwrites the EXIF orientation tag of a JPEG or TIFF based file in place. A file without
	 * the tag is left unchanged.
	 *
	 * @param value the EXIF orientation value, 1 for normal
	 */
	public static void setOrientation(int value, File file) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			long tiff = JPEGUtil.findTiffHeader(raf);
			if (tiff < 0) {
				return;
			}
			raf.seek(tiff);
			boolean little = raf.readUnsignedShort() == 0x4949;
			raf.skipBytes(2);
			long ifd0 = tiff + readInt(raf, little);
			raf.seek(ifd0);
			int entries = readShort(raf, little);
			for (int i = 0; i < entries; i++) {
				long entry = ifd0 + 2 + 12L * i;
				raf.seek(entry);
				if (readShort(raf, little) == TAG_ORIENTATION) {
					// Type SHORT with count 1 keeps the value in the first two bytes of the value
					// field
					raf.seek(entry + 8);
					if (little) {
						raf.write(value & 0xff);
						raf.write((value >> 8) & 0xff);
					} else {
						raf.writeShort(value);
					}
					return;
				}
			}
		}
	}

	private static int readShort(RandomAccessFile raf, boolean little) throws IOException {
		int v = raf.readUnsignedShort();
		return little ? Integer.reverseBytes(v) >>> 16 : v;
	}

	private static long readInt(RandomAccessFile raf, boolean little) throws IOException {
		int v = raf.readInt();
		return (little ? Integer.reverseBytes(v) : v) & 0xffffffffL;
	}
}
