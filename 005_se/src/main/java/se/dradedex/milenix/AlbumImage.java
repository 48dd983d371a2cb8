package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;

import net.milenix.ObjectException;
import net.milenix.OutputFormat;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.ColorProfileFilter;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * The AlbumImage represents an RGB image, partially processed
 * by one or more PixelOperation or JAFilter.
 *
 */
public class AlbumImage {
	
	/**
	 * The bounds of the initially loaded image within which the full resolution is kept in memory.
	 */
	static final Dimension OUTER_BOUNDS = new Dimension(4000, 2000);
	
	final BufferedImage im;
	
	/* Color model of the source image if it isn't sRGB; applied once when the image is scaled */
	protected ColorModel colorModel;

	final File file;                    // The source file for this image
	final int stage;                 // The current processing stage
	final AlbumBean engine;

	AlbumObject ao;

	/**
	 * Creates an AlbumImage from a previously loaded image.
	 *
	 * @param image The image
	 * @param engine The AlbumBean engine used
	 */
	public AlbumImage(BufferedImage image, AlbumBean engine) {
		this.file = null;
		this.im = image;
		this.engine = engine;
		stage = 1;
	}

	public AlbumImage(AlbumObject ao) throws IOException {
		this.ao = ao;
		file = ao.getRepresentingImageFile();
		if (file == null || !file.exists()) {
			throw new IOException("AlbumObject " + ao + " can't be represented as an image");
		}
		int scale = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), OUTER_BOUNDS);
		BufferedImage bi = FileFilters.loadImage(file, scale, null, FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE);
		this.colorModel = bi.getColorModel();
		if (colorModel.getColorSpace().isCS_sRGB()) {
			colorModel = null;
		}
		this.engine = ao.getEngine();
		this.stage = 1;
		bi = GenericRotationSupport.adjustOrientation(bi, ao);		
		this.im = bi;
	}
	
	/**
	 * Creates an AlbumImage from an image file.
	 *
	 * @param imageFile The image file
	 * @param engine The AlbumBean engine used
	 *
	 * @throws IOException
	 */
	public AlbumImage(File imageFile, AlbumBean engine) throws IOException {
		this.file = imageFile;
		BufferedImage bi = FileFilters.loadImage(imageFile, engine);
		this.engine = engine;
		this.stage = 1;
		// Rotate if needed
		im = RotationSupport.adjustOrientation(bi, imageFile);
	}

	/**
	 * Creates an AlbumImage from a a source file and a loaded image,
	 * partially processed to a certain stage, and a color model.
	 *
	 * @param file The source image file
	 * @param im The processed image
	 * @param colorModel The color profile
	 * @param stage The stage to which this image has been processed
	 * @param engine The AlbumBean engine used
	 */
	protected AlbumImage(AlbumObject ao, File file, BufferedImage im, ColorModel colorModel, int stage, AlbumBean engine) {
		this.ao = ao;
		this.file = file;
		this.im = im;
		this.colorModel = colorModel;
		this.stage = stage;
		this.engine = engine;
	}

	/**
	 * Gets the width of the image.
	 * @return The width
	 */
	public int getWidth() {
		return im.getWidth();
	}

	/**
	 * Gets the height of the image.
	 * @return The height
	 */
	public int getHeight() {
		return im.getHeight();
	}

	// Scale to fit with sharpening
	AlbumImage scaleToFit(Dimension maxDim, float radius) {
		return new AlbumImage(ao, file, applyColorProfile(engine.scaleToFit(im, 
				maxDim, 
				engine.getScalingMethod(),
				radius)), null, stage, engine);
	}

	/**
	 * Scales the image so that it will fit the specified dimension.
	 *
	 * @param d The maximum dimension for the new image
	 * @return The new scaled AlbumImage.
	 */
	public AlbumImage scaleToFit(Dimension d) {
		try {
			return new AlbumImage(ao, file, applyColorProfile(engine.scaleToFit(im, 
				d,
				engine.getScalingMethod())), null, stage, engine);
		} catch (RuntimeException ex) {
			throw new ObjectException(ao, ex);
		}
	}

	protected AlbumImage scaleToFit(Dimension d, int stage) {
		String scalingMethod = (stage == 2 && engine.highQualityThumbs) ?
				AlbumBean.SCALE_SMOOTH :
				engine.getScalingMethod();
		switch (stage) {
				case 2:
				case 3:
						d = AlbumBean.getScaledDim(d, engine.getImageScale());
						break;
				case 4:
				case 5:
						d = AlbumBean.getScaledDim(d, engine.getThumbScale());
						break;
		}
		return new AlbumImage(ao, file, applyColorProfile(engine.scaleToFit(im, d, scalingMethod)), null, stage, engine);
	}
	
	/**
	 * Scales the image to a standard thumbnail size.
	 * @return The new scaled AlbumImage.
	 */
	public AlbumImage scaleToThumbnail() {
		return scaleToFit(engine.thumbDim, 4);
	}
	/**
	 * Scales the image to a standard close-up size.
	 * @return The new scaled AlbumImage.
	 */
	public AlbumImage scaleToCloseup() {
		return scaleToFit(engine.imageDim, 2);
	}

	/**
	 * Applies a mileNix filter to this image.
	 *
	 * @param filter The filter to apply
	 * @return A new AlbumImage with the filter applied
	 */
	public AlbumImage applyFilter(JAFilter filter, Map vars) {
		synchronized (filter) {
			return new AlbumImage(ao, file, filter.filter(GraphicsUtilities.duplicate(im), vars),
					colorModel, stage, engine);
		}
	}

	public AlbumImage applyFilter(JAFilter filter) {
		Map vars = (ao != null ? ao.getVars() : new HashMap<>());
		return applyFilter(filter, vars);
	}

	private BufferedImage applyColorProfile(BufferedImage bi) {
		return new ColorProfileFilter().filter(colorModel, bi, null);
	}

	/**
	 * Applies the currently set up filters to this image.
	 * @return A new filtered AlbumImage
	 */
	public AlbumImage applyFilters(int stage) {
		// Define the universe
		Scope vars = new Scope();
		// First look for user specified filters
		FilterPipeline filterPipeline = null;
		if (this.ao != null) {
			filterPipeline = new FilterPipeline(this.ao);
		} else if (this.file != null) {
			AlbumObject ao = engine.getFactory().createInstance(file);
			filterPipeline = new FilterPipeline(ao);
		}
		BufferedImage bi = engine.processFilters(filterPipeline, im, this.ao, vars, stage);
		// Return result
		return new AlbumImage(this.ao, file, bi, colorModel, stage, engine);
	}

	public AlbumImage applyFilters() {
		return applyFilters(stage);
	}
	
	/**
	 * Returns this image as an AWT Image.
	 * @return The image
	 */
	public Image getImage() {
		return im;
	}
	
	/**
	 * Returns this image a BufferedImage.
	 * @return The image
	 */
	public BufferedImage getBufferedImage() {
		return im;
	}
	
	/**
	 * Saves the image with a specified meta data to a specified location.
	 * The file extension determines the encoding of the image.
	 *
	 * @param outFile The file to write (including file extension)
	 * @param metadata meta data if available
	 * @throws IOException
	 */
	public AlbumImage saveImage(File outFile, IIOMetadata metadata) throws IOException {
		if (outFile.isDirectory()) {
			outFile = new File(outFile, file.getName());
		}
		String extension = IO.extensionOf(outFile);
		FileFilters.saveImage(im, outFile, OutputFormat.ofExtension(extension), engine, metadata);
		return this;
	}


	/**
	 * Saves the image to a specified location.
	 * The file extension determines the encoding of the image.
	 *
	 * @param outFile The file to write (including file extension)
	 * @throws IOException
	 */
	public AlbumImage saveImage(File outFile) throws IOException {
		return saveImage(outFile, (IIOMetadata) null);
	}
	
	/**
	 * Saves the image to a specified location.
	 * The file extension determines the encoding of the image.
	 *
	 * @param outFile The file to write (including file extension)
	 * @param quality The JPEG quality to use in percent (1-100) (PNG is always lossless)
	 * @throws IOException
	 */
	public AlbumImage saveImage(File outFile, int quality) throws IOException {
		if (outFile.isDirectory()) {
			outFile = new File(outFile, file.getName());
		}
		String extension = IO.extensionOf(outFile);
		FileFilters.saveImage(im, outFile, OutputFormat.ofExtension(extension), engine, null, quality / 100f);
		return this;
	}

	/**
	 * Saves the image as a JPEG to a specified location.
	 *
	 * @param file The file to write (including file extension)
	 * @throws IOException
	 */
	public AlbumImage saveJPEG(File file) throws IOException {
		return saveImage(file);
	}
	
	
	
}
