package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.ImageIcon;

/**
 * Access to the EXIF block of JPEG files and of TIFF based camera raw files.
 */
public class JPEGUtil {

	private JPEGUtil() {
	}

	/**
	 * Reads the thumbnail stored in the EXIF block.
	 *
	 * @param offset the thumbnail offset as stored in EXIF, relative to the TIFF header
	 * @param length the thumbnail length in bytes
	 */
	public static ImageIcon getEmbeddedThumbnail(File file, int offset, int length) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long tiffStart = findTiffHeader(raf);
			if (tiffStart < 0) {
				throw new IOException("No EXIF data in " + file);
			}
			byte[] data = new byte[length];
			raf.seek(tiffStart + offset);
			raf.readFully(data);
			// A thumbnail is itself a JPEG, starting with the SOI marker FF D8
			if ((data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
				throw new IOException("No embedded thumbnail in " + file);
			}
			return new ImageIcon(data);
		}
	}

	/**
	 * The file position of the TIFF header holding the EXIF data: 0 for a TIFF based file, the
	 * start of the APP1 "Exif" payload for a JPEG, or -1 if there is none. The byte order mark is
	 * checked.
	 */
	static long findTiffHeader(RandomAccessFile raf) throws IOException {
		raf.seek(0);
		int b0 = raf.read(), b1 = raf.read();
		if ((b0 == 'I' && b1 == 'I') || (b0 == 'M' && b1 == 'M')) {
			return 0;
		}
		if (b0 != 0xff || b1 != 0xd8) {
			return -1;
		}
		long pos = 2;
		while (pos + 4 <= raf.length()) {
			raf.seek(pos);
			int marker = raf.readUnsignedShort();
			// Start of scan or end of image: no more metadata segments follow
			if (marker == 0xffda || marker == 0xffd9 || (marker & 0xff00) != 0xff00) {
				return -1;
			}
			int segmentLength = raf.readUnsignedShort();
			if (marker == 0xffe1 && segmentLength >= 14) {
				byte[] id = new byte[6];
				raf.readFully(id);
				if (new String(id, 0, 4, "ISO-8859-1").equals("Exif") && id[4] == 0 && id[5] == 0) {
					int order = raf.readUnsignedShort();
					if (order == 0x4949 || order == 0x4d4d) {
						return pos + 10;
					}
				}
			}
			pos += 2 + segmentLength;
		}
		return -1;
	}
}
