package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import se.dradedex.io.CachedFile;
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
	 * @param thumbs
	 *            the files already in the thumbnail folder, by name.
	 * @param slides
	 *            the files already in the slides folder, by name.
	 * @param event
	 *            the event of this processing.
	 * 
	 * @throws IOException
	 */
	public void processImage(AlbumBean bean, AlbumObject image, File source,
			Set<String> selectedThemes, Map<String, CachedFile> thumbs,
			Map<String, CachedFile> slides, AlbumBeanEvent event) throws IOException;
}
