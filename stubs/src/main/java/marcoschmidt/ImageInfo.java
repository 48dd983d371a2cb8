package marcoschmidt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the third-party class marcoschmidt.ImageInfo, which no package registry serves.
 * It reads the header of a JPEG, PNG, GIF or BMP image from a stream: the format, the size in
 * pixels and, for JPEG, the comment (COM) segments.
 * <p>
 * Use: {@link #setInput(InputStream)}, optionally {@link #setCollectComments(boolean)} and
 * {@link #setEncoding(String)}, then {@link #check()}; the getters are valid after a successful
 * check.
 */
public class ImageInfo {

	public static final int FORMAT_JPEG = 0;
	public static final int FORMAT_GIF = 1;
	public static final int FORMAT_PNG = 2;
	public static final int FORMAT_BMP = 3;

	private static final String[] FORMAT_NAMES = { "JPEG", "GIF", "PNG", "BMP" };

	private InputStream in;
	private boolean collectComments;
	private Charset encoding = StandardCharsets.ISO_8859_1;
	private int format = -1;
	private int width;
	private int height;
	private final List<String> comments = new ArrayList<>();

	public void setInput(InputStream in) {
		this.in = in;
	}

	/**
	 * Whether {@link #check()} keeps the comments it finds. Off by default.
	 */
	public void setCollectComments(boolean collectComments) {
		this.collectComments = collectComments;
	}

	/**
	 * The character set of comments; null or an unknown name keeps ISO-8859-1.
	 */
	public void setEncoding(String encoding) {
		if (encoding != null && Charset.isSupported(encoding)) {
			this.encoding = Charset.forName(encoding);
		}
	}

	/**
	 * Reads the header from the input.
	 *
	 * @return true when the input is an image of a known format with a valid header
	 */
	public boolean check() {
		format = -1;
		width = 0;
		height = 0;
		comments.clear();
		DataInputStream din = new DataInputStream(new BufferedInputStream(in));
		try {
			int b1 = din.readUnsignedByte();
			int b2 = din.readUnsignedByte();
			if (b1 == 0xff && b2 == 0xd8) {
				return checkJpeg(din);
			} else if (b1 == 0x89 && b2 == 'P') {
				return checkPng(din);
			} else if (b1 == 'G' && b2 == 'I') {
				return checkGif(din);
			} else if (b1 == 'B' && b2 == 'M') {
				return checkBmp(din);
			}
			return false;
		} catch (IOException ex) {
			// A stream that ends after the size was read still gives the size.
			return format >= 0;
		}
	}

	private boolean checkJpeg(DataInputStream din) throws IOException {
		while (true) {
			int marker = din.readUnsignedByte();
			if (marker != 0xff) {
				return false;
			}
			// Any number of fill bytes 0xff may stand before the marker code.
			do {
				marker = din.readUnsignedByte();
			} while (marker == 0xff);
			// Markers without a length field
			if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
				continue;
			}
			if (marker == 0xd9 || marker == 0xda) {
				// End of image or start of scan: the header is over.
				return format == FORMAT_JPEG;
			}
			int length = din.readUnsignedShort() - 2;
			if (length < 0) {
				return false;
			}
			if (marker == 0xfe) {
				byte[] data = new byte[length];
				din.readFully(data);
				if (collectComments) {
					comments.add(new String(data, encoding));
				}
			} else if (isStartOfFrame(marker)) {
				if (length < 5) {
					return false;
				}
				din.readUnsignedByte(); // sample precision
				height = din.readUnsignedShort();
				width = din.readUnsignedShort();
				format = FORMAT_JPEG;
				if (!collectComments) {
					return true;
				}
				// Comments may follow the frame header; they are read up to the first scan.
				skip(din, length - 5);
			} else {
				skip(din, length);
			}
		}
	}

	private static boolean isStartOfFrame(int marker) {
		return marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
	}

	private boolean checkPng(DataInputStream din) throws IOException {
		byte[] rest = new byte[6];
		din.readFully(rest);
		if (rest[0] != 'N' || rest[1] != 'G' || rest[2] != 0x0d || rest[3] != 0x0a || rest[4] != 0x1a || rest[5] != 0x0a) {
			return false;
		}
		din.readInt(); // chunk length
		if (din.readInt() != 0x49484452) { // IHDR
			return false;
		}
		width = din.readInt();
		height = din.readInt();
		if (width <= 0 || height <= 0) {
			return false;
		}
		format = FORMAT_PNG;
		return true;
	}

	private boolean checkGif(DataInputStream din) throws IOException {
		byte[] rest = new byte[4];
		din.readFully(rest);
		if (rest[0] != 'F' || rest[1] != '8' || (rest[2] != '7' && rest[2] != '9') || rest[3] != 'a') {
			return false;
		}
		width = readLittleEndianShort(din);
		height = readLittleEndianShort(din);
		format = FORMAT_GIF;
		return true;
	}

	private boolean checkBmp(DataInputStream din) throws IOException {
		skip(din, 12); // file size, reserved, offset of the pixels
		int headerSize = readLittleEndianInt(din);
		if (headerSize == 12) {
			width = readLittleEndianShort(din);
			height = readLittleEndianShort(din);
		} else if (headerSize >= 40) {
			width = readLittleEndianInt(din);
			// A negative height means rows stored top-down.
			height = Math.abs(readLittleEndianInt(din));
		} else {
			return false;
		}
		if (width <= 0 || height <= 0) {
			return false;
		}
		format = FORMAT_BMP;
		return true;
	}

	private static int readLittleEndianShort(DataInputStream din) throws IOException {
		int lo = din.readUnsignedByte();
		int hi = din.readUnsignedByte();
		return (hi << 8) | lo;
	}

	private static int readLittleEndianInt(DataInputStream din) throws IOException {
		return readLittleEndianShort(din) | (readLittleEndianShort(din) << 16);
	}

	private static void skip(DataInputStream din, long n) throws IOException {
		while (n > 0) {
			long skipped = din.skip(n);
			if (skipped <= 0) {
				if (din.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/** One of the FORMAT_ constants, or -1 before a successful check. */
	public int getFormat() {
		return format;
	}

	/** "JPEG", "GIF", "PNG" or "BMP", or null before a successful check. */
	public String getFormatName() {
		return format >= 0 ? FORMAT_NAMES[format] : null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getNumberOfComments() {
		return comments.size();
	}

	public String getComment(int index) {
		return comments.get(index);
	}
}
