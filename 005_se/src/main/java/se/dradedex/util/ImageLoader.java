/*
 * Loads an image file into a BufferedImage. The caller sets options through the chained setters,
 * then calls loadImage. Each ImageIO reader offered for the file's extension is tried in turn, and
 * Commons Imaging is the last resort. Indexed or custom-typed results are then redrawn into a
 * screen-compatible image. One read parameter object is shared across attempts: it is taken from
 * the first reader unless the caller supplied one.
 */
package se.dradedex.util;

import it.geosolutions.imageio.plugins.turbojpeg.TurboJpegImageReadParam;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import net.milenix.avif.AVIFImageReadParam;
import net.milenix.util.Profiler;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;

public class ImageLoader {
	private final File file;
	private int subsampling = 1;
	private Dimension renderSize;
	private EnumSet<FileFilters.ReaderFlag> flags = EnumSet.noneOf(FileFilters.ReaderFlag.class);
	/**
	 * Null until the caller supplies one or the first reader's default is taken; after that it is
	 * kept and reused by later readers and by later loads.
	 */
	private ImageReadParam param;
	public ImageLoader(File file) {
		this.file = file;
	}
	public ImageLoader subsampling(int subsampling) {
		this.subsampling = subsampling;
		return this;
	}
	public ImageLoader renderSize(Dimension renderSize) {
		this.renderSize = renderSize;
		return this;
	}
	/**
	 * A null or empty argument leaves the current flags unchanged rather than clearing them.
	 */
	public ImageLoader flags(FileFilters.ReaderFlag... flags) {
		if (flags != null && flags.length > 0)
			this.flags = EnumSet.copyOf(Arrays.asList(flags));
		return this;
	}
	public ImageLoader param(ImageReadParam param) {
		this.param = param;
		return this;
	}
	public BufferedImage loadImage() throws IOException {
		BufferedImage im = doLoadImage();
		// Convert images in custom or indexed formats to
		// hardware managed ones for faster painting
		int type = im.getType();
		if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED)
			im = ensureHardwareManagedImage(im);
		return im;
	}
	private BufferedImage doLoadImage() throws IOException {
		if (MileNix.logger.isLoggable(Level.FINE)) {
			System.out.println("Loading " + file +
							   " using subsampling " + subsampling);
		}
		ImageReader reader = null;
		ImageInputStream iis = null;
		try {
			// A thm file is read as a JPEG.
			String ext = IO.extensionOf(file).toLowerCase();
			if ("thm".equals(ext))
			    ext = "jpg";
			iis = ImageIO.createImageInputStream(file);
			if (iis == null) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			Iterator<ImageReader> readers = FileFilters.getImageReaders(ext, iis);
			while (readers.hasNext()) {
				try {
					if (reader!=null) reader.dispose();
					reader = readers.next();
					MileNix.logger.finer("Trying " + reader + " for " + file);
					// The stream is set to seek forward only, which is why a failed attempt may
					// need to reopen the file below.
					reader.setInput(iis, true, true);
					if (param == null) {
						param = reader.getDefaultReadParam();
						try {
							if (param instanceof TurboJpegImageReadParam && flags.contains(FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE))
								((TurboJpegImageReadParam)param).setApplyColorProfile(false);
							if (param instanceof AVIFImageReadParam)
								((AVIFImageReadParam) param).setPreferredCodec(Config.getConfig().getDecoderAVIF());
						}
						catch (Throwable th) {
							// Optional reader settings, ignore if unavailable
						}
					}
					// A render size, when the parameter accepts one, takes precedence over
					// subsampling; otherwise every subsampling-th pixel is kept on both axes,
					// starting at offset 0,0.
					if (renderSize != null && param.canSetSourceRenderSize())
						param.setSourceRenderSize(renderSize);
					else
						param.setSourceSubsampling(subsampling, subsampling, 0, 0);
					try(Profiler.Sample sample = Profiler.profile("Reading: " + reader.getOriginatingProvider().getDescription(Locale.getDefault()))) {
						return reader.read(0, param);
					}
				} catch (ClosedByInterruptException ex) {
					// Interruption ends the whole load instead of moving on to the next reader.
					throw ex;
				} catch (IOException | RuntimeException ex) {
					// Any other failure on an interrupted thread is reported as the same
					// cancellation, with the real error as its cause.
					if (Thread.currentThread().isInterrupted()) {
						ClosedByInterruptException cancelled = new ClosedByInterruptException();
						cancelled.initCause(ex);
						throw cancelled;
					}
					if (Config.getConfig().isDebugMode()) {
						SwingUtilities.invokeLater(() -> {
							System.err.println("For image: " + file.getAbsolutePath());
							ex.printStackTrace(System.err);
						});
					}
					// The stream is rewound for the next reader; if it can't seek back, it is
					// closed and the file is opened again.
					try {
						iis.seek(0);
					} catch (IOException | IndexOutOfBoundsException e) {
						iis.close();
						iis = ImageIO.createImageInputStream(file);
						if (iis == null)
							throw new FileNotFoundException(file.getAbsolutePath());
					}
				}
			}
			// Reached only when every ImageIO reader failed or none matched.
			if (FileFilters.sanselanTypes.contains(ext)) {
				try {
					return Imaging.getBufferedImage(file);
				} catch (ImageReadException ex) {
					throw new IOException("Can't read " + file, ex);
				}
			}
		}
		finally {
			// The finally block also runs on a successful return, so the last reader is disposed
			// and the stream closed in every case.
			if (reader!=null) reader.dispose();
			if (iis != null) iis.close();
		}
		
		throw new IOException("No reader found for " + file);
	}

	/**
	 * Returns an image compatible with the default screen configuration,
	 * converting the source image unless it already has the preferred type.
	 */
	public static BufferedImage ensureHardwareManagedImage(BufferedImage sourceImage) {
		try(Profiler.Sample sample = Profiler.profile()) {
			int destTransparency = sourceImage.getTransparency();
			// Bitmask transparency is flattened to opaque, so, for example, a GIF with a
			// transparent colour comes out as TYPE_INT_RGB.
			if(destTransparency == Transparency.BITMASK)
				destTransparency = Transparency.OPAQUE;
		
			int requiredType = (Transparency.TRANSLUCENT == destTransparency) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		
			// An image already of the target type is returned as is, with no copy made.
			if(sourceImage.getType() == requiredType)
				return sourceImage;
		
			// Obtain the current system graphical settings
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			
			BufferedImage compatibleImage = gc.createCompatibleImage(sourceImage.getWidth(), sourceImage.getHeight(), destTransparency);
			
			// A colour conversion with no hints copies the pixels into the new image, converting
			// them to its colour model.
			ColorConvertOp colorConvertOp = new ColorConvertOp(null);
			colorConvertOp.filter(sourceImage, compatibleImage);
	
			return compatibleImage;
		}
	}
}
