package pixy.meta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the image metadata library with package pixy.meta, which no package registry
 * serves. It does the one job the program asks of it: writing an XMP packet into a PNG, GIF or
 * TIFF image, in place of any XMP packet the image has (JPEG images are handled elsewhere).
 */
public final class Metadata {

	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a };
	private static final String PNG_XMP_KEYWORD = "XML:com.adobe.xmp";
	private static final byte[] GIF_XMP_APPLICATION = "XMP DataXMP".getBytes(StandardCharsets.US_ASCII);
	private static final int TIFF_XMP_TAG = 700;
	private static final int TIFF_TYPE_BYTE = 1;

	private Metadata() {
	}

	/**
	 * Copies the image from is to os with the XMP packet xmp in it.
	 *
	 * @throws IOException when the image cannot be read or is of another format
	 */
	public static void insertXMP(InputStream is, OutputStream os, String xmp) throws IOException {
		byte[] image = is.readAllBytes();
		byte[] packet = xmp.getBytes(StandardCharsets.UTF_8);
		try {
			if (startsWith(image, PNG_SIGNATURE)) {
				os.write(insertPng(image, packet));
			} else if (startsWith(image, "GIF8".getBytes(StandardCharsets.US_ASCII))) {
				os.write(insertGif(image, packet));
			} else if (startsWith(image, new byte[] { 'I', 'I', 42, 0 }) || startsWith(image, new byte[] { 'M', 'M', 0, 42 })) {
				os.write(insertTiff(image, packet));
			} else {
				throw new IOException("XMP can only be written into PNG, GIF and TIFF images here");
			}
		} catch (IndexOutOfBoundsException ex) {
			// A structure that points past the end of the data
			throw new IOException("Broken image file", ex);
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * PNG: an iTXt chunk with the keyword "XML:com.adobe.xmp" right after the header chunk; older
	 * such chunks are left out.
	 */
	private static byte[] insertPng(byte[] png, byte[] packet) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(png.length + packet.length + 64);
		out.write(PNG_SIGNATURE);
		ByteBuffer in = ByteBuffer.wrap(png).order(ByteOrder.BIG_ENDIAN);
		int pos = PNG_SIGNATURE.length;
		boolean written = false;
		while (pos + 12 <= png.length) {
			int length = in.getInt(pos);
			if (length < 0 || pos + 12L + length > png.length) {
				throw new IOException("Broken PNG chunk");
			}
			String type = new String(png, pos + 4, 4, StandardCharsets.US_ASCII);
			boolean oldXmp = type.equals("iTXt") && startsWith(Arrays.copyOfRange(png, pos + 8, pos + 8 + length),
					(PNG_XMP_KEYWORD + "\0").getBytes(StandardCharsets.US_ASCII));
			if (!oldXmp) {
				out.write(png, pos, 12 + length);
			}
			pos += 12 + length;
			if (type.equals("IHDR") && !written) {
				writePngXmpChunk(out, packet);
				written = true;
			}
			if (type.equals("IEND")) {
				break;
			}
		}
		if (!written) {
			throw new IOException("PNG without header chunk");
		}
		return out.toByteArray();
	}

	private static void writePngXmpChunk(ByteArrayOutputStream out, byte[] packet) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(packet.length + 32);
		data.write("iTXt".getBytes(StandardCharsets.US_ASCII));
		data.write(PNG_XMP_KEYWORD.getBytes(StandardCharsets.US_ASCII));
		// keyword end, no compression, compression method, empty language tag and translated keyword
		data.write(new byte[] { 0, 0, 0, 0, 0 });
		data.write(packet);
		byte[] chunk = data.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(chunk);
		out.write(ByteBuffer.allocate(4).putInt(chunk.length - 4).array());
		out.write(chunk);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/**
	 * GIF: an application extension "XMP DataXMP" holding the packet and the 258 byte trailer
	 * that lets readers skip it as data sub-blocks, placed after the global color table; older
	 * such extensions are left out.
	 */
	private static byte[] insertGif(byte[] gif, byte[] packet) throws IOException {
		if (gif.length < 13) {
			throw new IOException("Broken GIF header");
		}
		int flags = gif[10] & 0xff;
		int pos = 13 + ((flags & 0x80) != 0 ? 3 * (1 << ((flags & 7) + 1)) : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream(gif.length + packet.length + 300);
		out.write(gif, 0, pos);
		out.write(new byte[] { 0x21, (byte) 0xff, 0x0b });
		out.write(GIF_XMP_APPLICATION);
		out.write(packet);
		out.write(1);
		for (int i = 0xff; i >= 0; i--) {
			out.write(i);
		}
		out.write(0);
		while (pos < gif.length) {
			int start = pos;
			int introducer = gif[pos] & 0xff;
			if (introducer == 0x3b) { // trailer
				out.write(0x3b);
				return out.toByteArray();
			} else if (introducer == 0x21) { // extension
				boolean oldXmp = (gif[pos + 1] & 0xff) == 0xff && gif[pos + 2] == 0x0b
						&& startsWith(Arrays.copyOfRange(gif, pos + 3, Math.min(gif.length, pos + 14)), GIF_XMP_APPLICATION);
				pos = skipSubBlocks(gif, pos + 2);
				if (!oldXmp) {
					out.write(gif, start, pos - start);
				}
			} else if (introducer == 0x2c) { // image
				int imageFlags = gif[pos + 9] & 0xff;
				pos += 10 + ((imageFlags & 0x80) != 0 ? 3 * (1 << ((imageFlags & 7) + 1)) : 0);
				pos = skipSubBlocks(gif, pos + 1); // after the LZW code size
				out.write(gif, start, pos - start);
			} else {
				throw new IOException("Broken GIF block");
			}
		}
		throw new IOException("GIF without trailer");
	}

	/** The position after the data sub-blocks that start at pos and their terminator. */
	private static int skipSubBlocks(byte[] gif, int pos) throws IOException {
		while (true) {
			if (pos >= gif.length) {
				throw new IOException("Broken GIF data");
			}
			int size = gif[pos] & 0xff;
			pos += 1 + size;
			if (size == 0) {
				return pos;
			}
		}
	}

	/**
	 * TIFF: the first image directory is copied to the end of the file with an XMP tag (700)
	 * whose value, the packet, is appended too; the header then points at the copy. All other
	 * data keeps its place, so every offset in the file stays valid.
	 */
	private static byte[] insertTiff(byte[] tiff, byte[] packet) throws IOException {
		ByteOrder order = tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		ByteBuffer in = ByteBuffer.wrap(tiff).order(order);
		int ifd = in.getInt(4);
		if (ifd < 8 || ifd + 2 > tiff.length) {
			throw new IOException("Broken TIFF header");
		}
		int count = in.getShort(ifd) & 0xffff;
		if (ifd + 2 + 12L * count + 4 > tiff.length) {
			throw new IOException("Broken TIFF directory");
		}
		if (packet.length <= 4) {
			// Such a short value would have to stand in the entry itself.
			throw new IOException("XMP packet too short");
		}
		int packetOffset = align(tiff.length);
		int newIfd = align(packetOffset + packet.length);
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		int newCount = 0;
		boolean written = false;
		for (int i = 0; i < count; i++) {
			int entry = ifd + 2 + 12 * i;
			int tag = in.getShort(entry) & 0xffff;
			if (!written && tag >= TIFF_XMP_TAG) {
				entries.write(xmpEntry(order, packet.length, packetOffset));
				newCount++;
				written = true;
			}
			if (tag != TIFF_XMP_TAG) {
				entries.write(tiff, entry, 12);
				newCount++;
			}
		}
		if (!written) {
			entries.write(xmpEntry(order, packet.length, packetOffset));
			newCount++;
		}
		int nextIfd = in.getInt(ifd + 2 + 12 * count);
		ByteBuffer out = ByteBuffer.allocate(newIfd + 2 + entries.size() + 4).order(order);
		out.put(tiff);
		out.putInt(4, newIfd);
		out.position(packetOffset);
		out.put(packet);
		out.position(newIfd);
		out.putShort((short) newCount);
		out.put(entries.toByteArray());
		out.putInt(nextIfd);
		return out.array();
	}

	private static byte[] xmpEntry(ByteOrder order, int length, int offset) {
		ByteBuffer entry = ByteBuffer.allocate(12).order(order);
		entry.putShort((short) TIFF_XMP_TAG);
		entry.putShort((short) TIFF_TYPE_BYTE);
		entry.putInt(length);
		entry.putInt(offset);
		return entry.array();
	}

	private static int align(int offset) {
		return (offset + 1) & ~1;
	}
}
