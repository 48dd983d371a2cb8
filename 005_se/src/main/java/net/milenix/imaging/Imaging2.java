package net.milenix.imaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

/**
 * Additions to commons-imaging.
 */
public class Imaging2 {
	private static final byte[] START = "<x:xmpmeta".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] END = "</x:xmpmeta>".getBytes(StandardCharsets.US_ASCII);

	private Imaging2() {
	}

	/**
	 * The XMP of the file, or null if it has none. Formats that commons-imaging reads are read by
	 * it; other files (camera raw, video, HEIF...) are scanned for an XMP packet, as the XMP
	 * specification allows for files of unknown format.
	 */
	public static String getXmpXml(File file) throws IOException {
		try {
			String xml = Imaging.getXmpXml(file);
			if (xml != null) {
				return xml;
			}
		} catch (ImageReadException | RuntimeException ex) {
			// Not a format commons-imaging knows; scan the bytes instead
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		int start = indexOf(bytes, START, 0);
		if (start < 0) {
			return null;
		}
		int end = indexOf(bytes, END, start);
		if (end < 0) {
			return null;
		}
		return new String(bytes, start, end + END.length - start, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] bytes, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= bytes.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (bytes[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
