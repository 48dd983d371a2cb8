/*
 * Supplies small thumbnails for supported image files in a Swing file chooser, caching one icon
 * per file. Each image is loaded subsampled for the 32×32 bound, fitted within it and scaled fast.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

/**
 * Shows small thumbnails of images in a file chooser.
 */
public class ThumbnailFileView extends FileView {

	private static final Dimension SIZE = new Dimension(32, 32);

	private static final int CACHE_SIZE = 200;

	/**
	 * Access order makes each lookup move its entry to the end, so adding a 201st entry drops the
	 * least recently used one.
	 */
	private final Map<File, Icon> icons = Collections.synchronizedMap(new LinkedHashMap<File, Icon>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<File, Icon> eldest) {
			return size() > CACHE_SIZE;
		}
	});

	@Override
	public Icon getIcon(File f) {
		if (!FileFilters.isFileSupported(f)) {
			return null;
		}
		// A null result stores no entry, so a file that failed to load is tried again on the next
		// call.
		return icons.computeIfAbsent(f, file -> {
			try {
				FileFilters.BasicImageInfo info = FileFilters.getBasicImageInfo(file);
				BufferedImage image = FileFilters.loadImage(file, FileFilters.calculateSubsamplingByScale(info, SIZE));
				Dimension d = GraphicsUtilities.fitWithinBounds(image.getWidth(), image.getHeight(), SIZE);
				// Math.max keeps a very thin image, such as 3000×10, whose fitted height comes out
				// as zero, at least one pixel high.
				return new ImageIcon(image.getScaledInstance(Math.max(1, d.width), Math.max(1, d.height), Image.SCALE_FAST));
			} catch (IOException | RuntimeException ex) {
				// Shown with the chooser's own icon
				return null;
			}
		});
	}
}
