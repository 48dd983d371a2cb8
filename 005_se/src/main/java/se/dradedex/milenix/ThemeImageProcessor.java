package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import net.milenix.filters.CropFilter;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;

public class ThemeImageProcessor {
	
	public final static String THEME_FILE_NAME = "folderimage.jpg";

	protected AlbumBean engine;
	public void setEngine(AlbumBean engine) {
		this.engine = engine;
	}


	/**
	 * Calculates the path in which the theme image should be written, relative
	 * to the location of the folder to generate for.
	 */
	public String getThemePath(AlbumObject folder) {
		return THEME_FILE_NAME;
	}
	
	/**
	 * Returns the final size of the generated theme image, if defined. Returns null
	 * if no theme image will be generated. In case no size is defined, the size of
	 * the theme image itself will be returned
	 */
	public Dimension getFinalThemeImageDim(AlbumObject folder) {
		// Returns null when there is no theme object or when reading its image info throws.
		try {
			Dimension themeDim = engine.getThemeImageDim();
			
			AlbumObject theme = MileNixUtilities.getThemeObject(folder);
			if (theme == null) {
				return null;
			}
			
			FileFilters.BasicImageInfo ii = theme.getImageInfo();
			int width = ii.width;
			int height = ii.height;

			if (themeDim != null) {
				// Crop the source to the target aspect ratio before fitting. For a 400x300 target
				// (ratio 1.333) a 1000x1000 source gives 1000x750, but a 1000x600 source gives
				// 1000x750, which is too tall, so it switches to 800x600.
				double ratio = (double) themeDim.width / themeDim.height;
				Dimension cropRect = new Dimension(width, (int) (width / ratio));
				if (cropRect.height > height) {
					cropRect = new Dimension((int) (height * ratio), height);
				}
				return GraphicsUtilities.fitWithinBounds(cropRect.width, cropRect.height, themeDim);
			} else {
				return new Dimension(ii.width, ii.height);
			}
		} catch (IOException e) {
			// If anything failed, just return no theme dim.
			return null;
		}
	}

	/**
	 * Writes the theme image only when it is out of date. With no configured theme size, the
	 * source is saved at its own size and not cropped.
	 */
	public void processThemeImage(AlbumObject folder, File outputDir) throws IOException {
		AlbumObject theme = MileNixUtilities.getThemeObject(folder);
		Dimension themeDim = engine.getThemeImageDim();
		if (theme != null) {
			if (themeDim == null) {
				themeDim = new Dimension(theme.getImageInfo().width, theme.getImageInfo().height);
			}
			File themeFile = new File(outputDir, getThemePath(folder));
			EmbeddedProperties existing = new EmbeddedProperties(themeFile);
			EmbeddedProperties current = new EmbeddedProperties();
			current.put("themeSrc", theme.getPathFrom(folder));
			current.put("themeDim", themeDim.width + "x" + themeDim.height);
			// Regenerate unless appending is on and the output is current. It counts as stale when
			// the source is dirty or the stored source path or size differs from this run's.
			if (!engine.isAppendImages() || MileNixUtilities.isDirty(themeFile, theme) || !existing.equals(current)) {
				MileNix.logger.log(Level.FINE, "Generating theme image for {0}", folder);
				AlbumImage ai = new AlbumImage(theme);
				// Checks the engine setting rather than themeDim, because themeDim has been filled
				// from the source size above.
				if (engine.getThemeImageDim() != null) {
					CropFilter cf = new CropFilter();
					double ratio = (double) themeDim.width / themeDim.height;
					int width = ai.getBufferedImage().getWidth();
					int height = ai.getBufferedImage().getHeight();
					Dimension bounds = new Dimension(width, (int) (width / ratio));
					if (bounds.height > height) {
						bounds = new Dimension((int) (height * ratio), height);
					}
					cf.setBounds(bounds);
					ai = ai.applyFilter(cf, theme.getVars());
					ai = ai.scaleToFit(themeDim);
				}
				ai.saveImage(themeFile);
				// Written after saving, so the saved image file carries the settings that the next
				// run compares against.
				current.write(themeFile);
			}
		}
	}

}
