package net.milenix.jlibraw;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the service provider of the LibRaw camera RAW image reader, which no package
 * registry serves. Without the native LibRaw library nothing can be decoded, so it supports no
 * format and accepts no input.
 */
public class LibRawImageReaderSpi extends ImageReaderSpi {

	public LibRawImageReaderSpi() {
		super("LibRaw stand-in", "0", new String[0], new String[0], new String[0],
				ImageReader.class.getName(), new Class<?>[] { ImageInputStream.class }, null,
				false, null, null, null, null, false, null, null, null, null);
	}

	/**
	 * Whether files with this extension (no leading dot) can be read: never here.
	 */
	public static boolean isFormatSupported(String extension) {
		return false;
	}

	@Override
	public boolean canDecodeInput(Object source) {
		return false;
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {
		throw new IIOException("Camera RAW images cannot be read: the LibRaw library is not available");
	}

	@Override
	public String getDescription(Locale locale) {
		return "Camera RAW reader stand-in (reads nothing)";
	}
}
