package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * Processes images for the <code>AlbumBean</code>.
 */
public interface ImageProcessor {

	/**
	 * Process all the images of a folder.
	 * 
	 * @param bean
	 *            the AlbumBean to speak to.
	 * @param c
	 *            the counter instance to increment before each image is
	 *            processed.
	 * @param target
	 *            the target folder into which to process the images.
	 * @param source
	 *            the source folder from which to process.
	 * @param images
	 *            the images to process.
	 * 
	 * @throws IOException
	 * @throws OperationAbortedException
	 *             when the user has made it abort the operation.
	 * @throws ElementException
	 */
	public void processImages(AlbumBean bean, AlbumBean.Counter c, File target,
			File source, AlbumObject[] images) throws IOException,
			OperationAbortedException, ElementException, ScriptException;

	/**
	 * Process a single image.
	 * 
	 * @param bean
	 *            the AlbumBean to speak to.
	 * @param image
	 *            the image to process.
	 * @param source
	 *            the source file.
	 * @param selectedThemes
	 *            the selected themes.
	 * @param event
	 *            the event of this processing.
	 * 
	 * @throws IOException
	 */
	public void processImage(AlbumBean bean, AlbumObject image, File source,
			Set<String> selectedThemes, AlbumBeanEvent event) throws IOException;
}
