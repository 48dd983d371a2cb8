/*
 * Plans and renders the scaled copies of one album object's image: a closeup series and a
 * thumbnail series, each built from a variant list that always gains Variant.TYPICAL. The
 * constructor chooses the variants and runs computeRenditions, which runs the filter stages on
 * sizes alone so that every rendition's dimensions are known before any pixels exist.
 * processCloseups and processThumbs then walk the same rendition lists on real images, saving each
 * non-typical copy to disk and returning the typical image instead of saving it. Static helpers
 * build srcset strings and recognise variant file names, and the dirty checks and cleanup compare
 * the expected rendition names with cached directory contents.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.milenix.OutputFormat;
import net.milenix.Rendition;
import net.milenix.Variant;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.Alignment;
import net.milenix.filters.LogoFilter;
import net.milenix.filters.TextFilter;
import net.milenix.filters.VerticalAlignment;

import se.dradedex.io.CachedFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

public class ImageRenderer {
	/**
	 * Matches names with a "-<digits>w." part before an extension, such as "cat-640w.jpg";
	 * isVariant also checks the part before the last dash.
	 */
	private static final Pattern variantPattern = Pattern.compile(".+-[0-9]+w\\..+");
	/**
	 * One shared overlay, applied to video thumbnails in processThumbs.
	 */
	private static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();

	private final AlbumObject ao;
	private final AlbumBean engine;
	private final List<Variant> closeupVariants;
	private final List<Variant> thumbVariants;
	/**
	 * The five fields below are filled by computeRenditions; intermediateImage is set later by
	 * processCloseups.
	 */
	private Dimension imageDim;
	private Dimension thumbDim;
	private BufferedImage intermediateImage;
	private List<Rendition> closeupRenditions;
	private List<Rendition> thumbRenditions;

	/**
	 * Returns the same object when the scale is exactly 1; otherwise each side is truncated, e.g.
	 * 333x250 at 1.5 gives 499x375.
	 */
	private static Dimension getScaledDim(Dimension dim, float scale) {
		if (scale == 1.0f)
			return dim;
		return new Dimension((int)(scale* dim.width), (int)(scale* dim.height));
	}

	public ImageRenderer(AlbumObject ao) throws IOException {
		this.ao = ao;
		this.engine = ao.getEngine();
		List<Variant> closeupCandidates;
		List<Variant> thumbCandidates;
		// Extra variants are used only when the skin supports them and this object has no
		// maxImageWidth variable; otherwise both lists end up holding just TYPICAL.
		if (engine.getSkinProperties().isSupportsVariants()  && !ao.getVars().getMap().containsKey("maxImageWidth")) {
			closeupCandidates = new ArrayList<>(engine.getImageVariantList());
			thumbCandidates = new ArrayList<>(engine.getThumbVariantList());
		} else {
			closeupCandidates = new ArrayList<>();
			thumbCandidates = new ArrayList<>();
		}
		// A scale-1 variant in the engine's default format equals the typical output, so one
		// matching entry is dropped from each list.
		Variant dup = new Variant(1f, engine.getOutputFormat());
		closeupCandidates.remove(dup);
		thumbCandidates.remove(dup);
		closeupCandidates.add(Variant.TYPICAL);
		thumbCandidates.add(Variant.TYPICAL);
		Collections.sort(closeupCandidates);
		Collections.sort(thumbCandidates);
		// distinct after sorting removes entries that are equal under Variant.equals, keeping the
		// first.
		closeupVariants = closeupCandidates.stream().distinct().collect(Collectors.toList());
		thumbVariants = thumbCandidates.stream().distinct().collect(Collectors.toList());
		computeRenditions();
	}

	BufferedImage processCloseups(BufferedImage inputImage, FilterPipeline filterRenderer, File outputDir) throws IOException {
		// Web locations get no slides unless the skin asks for them; the input comes back
		// unchanged.
		if (ao.getCategory() == Category.webLocation && !engine.getSkinProperties().isMakeWebLocationSlides())
			return inputImage;
		Scope locals = ao.getVars().push(new Scope());
		BufferedImage typical = null;
		BufferedImage im = inputImage;
		Dimension bounds = getScaledDim(imageDim, engine.getImageScale());
		boolean filtersProcessed = false;
		for (Rendition r :  closeupRenditions) {
			// Each rendition is scaled from the previous result, not from the input, so filter
			// output baked in on the first pass carries into every later copy.
			im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());
			if (!filtersProcessed) {
				im = engine.processFilters(filterRenderer, im, ao, locals, 2, r.getVariant().getScale());
				// Kept between stages 2 and 3 for getAndResetIntermediateImage.
				intermediateImage = im;
				im = engine.processFilters(filterRenderer, im, ao, locals, 3, r.getVariant().getScale());
				filtersProcessed = true;
			}
			if (r.getVariant() == Variant.TYPICAL) {
				typical = im;
			} else {
				BufferedImage copy = im;
				// At FINEST logging the label is drawn on a duplicate, so the unlabelled image is
				// still the one scaled for the next rendition.
				if (MileNix.logger.isLoggable(Level.FINEST)) {
					copy = GraphicsUtilities.duplicate(im);
					TextFilter tf = new TextFilter();
					tf.setSize(24);
					tf.setText(r.getVariant().getScale()+ "x: " + r.getWidth() + " x " + r.getHeight() + " (" + r.getFormat() + ")");
					tf.setShadowDistance(-5);
					tf.setStrengthPercent(100);
					tf.setColor(Color.white);
					tf.setShadowColor(new Color(0, 0, 0, 50));
					tf.setAlign(Alignment.center);
					tf.setValign(VerticalAlignment.center);
					locals.put("scale", r.getVariant().getScale());
					copy = tf.filter(copy, locals);
				}
				FileFilters.saveImage(copy, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
			}
		}

		// Null if no rendition in the list is the TYPICAL constant itself.
		return typical;
	}

	/**
	 * Hands the stage-2 image over once and clears the field.
	 */
	public BufferedImage getAndResetIntermediateImage() {
		BufferedImage im = intermediateImage;
		intermediateImage = null;
		return im;
	}

	BufferedImage processThumbs(BufferedImage inputImage, File repFile, FilterPipeline filterRenderer, File outputDir) throws IOException {
		Scope locals = ao.getVars();
		BufferedImage typical = null;
		BufferedImage im = inputImage;
		// Stage 4 runs once on the full-size input before any thumbnail scaling.
		im = engine.processFilters(filterRenderer, im, ao, locals, 4);
		boolean filtersProcessed = false;
		Dimension bounds = getScaledDim(thumbDim, engine.getThumbScale());
		for (Rendition r : thumbRenditions) {
			im = engine.scaleToFit(im, r.getVariant().getScaledDimension(bounds), engine.getScalingMethod());
			if (!filtersProcessed) {
				im = engine.processFilters(filterRenderer, im, ao, locals, 5, r.getVariant().getScale());
				// The play overlay is added only for videos whose representing file exists and
				// only when the engine enables it; its scale is the variant scale times the
				// stage-5 factor.
				if (engine.isSuperimposeFilmIcon() && repFile.exists() && ao.getCategory() == Category.video) {
					Map<String, Object> filterVars = new HashMap<>();
					filterVars.put("engine", engine);
					filterVars.put("stage", 5);
					filterVars.put("scale", r.getVariant().getScale() * engine.getScaleForStage(5));
					im = playSuperimposeFilter.filter(im, filterVars);
				}
				filtersProcessed = true;
			}
			if (r.getVariant() == Variant.TYPICAL) {
				typical = im;
			} else {
				FileFilters.saveImage(im, new File(outputDir, r.getName()), r.getFormat().getExtension(), engine, null);
			}
		}
		return typical;
	}

	/**
	 * Scales by the first variant in sorted order, e.g. a first scale of 2 turns 800x600 into
	 * 1600x1200.
	 */
	Dimension getMaxCloseupDimension(Dimension imageDim) {
		return getScaledDim(imageDim, closeupVariants.get(0).getScale());
	}

	Dimension getMaxThumbDimension(Dimension thumbDim) {
		return getScaledDim(thumbDim, thumbVariants.get(0).getScale());
	}

	/**
	 * A variant with no format of its own uses the engine's output format.
	 */
	private OutputFormat resolveType(Variant v) {
		OutputFormat imageType = v.getFormat();
		if (imageType == null)
			imageType = engine.getOutputFormat();
		return imageType;
	}

	private void computeRenditions() throws IOException {
		closeupRenditions = new ArrayList<>();
		thumbRenditions = new ArrayList<>();
		Scope vars = ao.getVars();
		imageDim = AlbumBean.getImageDim(vars);
		thumbDim = AlbumBean.getThumbDim(vars);
		// Falls back to this object when there is no representing object; its filter list and name
		// source the renditions.
		AlbumObject rep = ao.getRepresentingAlbumObject(true);
		if (rep == null)
			rep = ao;
		Dimension newDim = ao.getSize();
		Dimension origDim = newDim;
		Dimension closeupDim = newDim;
		// No filter list leaves filterRenderer null, which getFilteredSize and processFilters
		// receive as is.
		FilterList stack = (FilterList)rep.getProperties().get("filterList");
		FilterPipeline filterRenderer = null;
		if (stack != null) {
			filterRenderer = new FilterPipeline(stack);
		}

		Dimension maxImageDim = getScaledDim(imageDim, engine.getImageScale());
		Dimension maxThumbDim = getScaledDim(thumbDim, engine.getThumbScale());
		Dimension intermediateDim = null;
		boolean filtersProcessed = false;
		newDim = engine.getFilteredSize(filterRenderer, Variant.TYPICAL, newDim, vars, 1);
		for (Variant v : closeupVariants) {
			// Each variant is fitted from newDim, the previous variant's size after stage 2, not
			// from the stage-3 closeupDim.
			newDim = closeupDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxImageDim));
			if (!filtersProcessed) {
				newDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, 2);
				closeupDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, 3);
				filtersProcessed = true;
			}
			// The typical closeup size after stage 2 becomes the starting size for the thumbnails
			// below.
			if (v == Variant.TYPICAL)
				intermediateDim = newDim;
			Rendition toAdd = new Rendition(rep, closeupDim, resolveType(v), v, false);
			// Equal renditions (by Rendition.equals) are listed once.
			if (!closeupRenditions.contains(toAdd))
				closeupRenditions.add(toAdd);
		}

		newDim = intermediateDim;
		Dimension max = getMaxThumbDimension(maxThumbDim);
		// If the intermediate size is narrower or shorter than the largest thumbnail bounds,
		// thumbnails are sized from the original, e.g. 400x300 against 500x375 falls back to
		// origDim.
		if (intermediateDim.width < max.width || intermediateDim.height < max.height)
			newDim = origDim;
		filtersProcessed = false;
		newDim = engine.getFilteredSize(filterRenderer, Variant.TYPICAL, newDim, vars, 4);
		for (Variant v : thumbVariants) {
			newDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, v.getScaledDimension(maxThumbDim));
			if (!filtersProcessed) {
				newDim = engine.getFilteredSize(filterRenderer, v, newDim, vars, 5);
				filtersProcessed = true;
			}
			Rendition toAdd = new Rendition(rep, newDim, resolveType(v), v, false);
			if (!thumbRenditions.contains(toAdd))
				thumbRenditions.add(toAdd);
		}
	}

	public List<Rendition> getCloseupRenditions() {
		return closeupRenditions;
	}

	public List<Rendition> getThumbRenditions() {
		return thumbRenditions;
	}

	public List<Rendition> getCloseupRenditions(OutputFormat format) {
		// Compares formats by identity.
		return closeupRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
	}

	public List<Rendition> getThumbRenditions(OutputFormat format) {
		return thumbRenditions.stream().filter(r -> r.getFormat() == format).collect(Collectors.toList());
	}

	/**
	 * Returns the first rendition whose variant is the TYPICAL constant and throws if there is
	 * none.
	 */
	public static Rendition getTypical(List<Rendition> renditions) {
		for (Rendition r : renditions) {
			if (r.getVariant() == Variant.TYPICAL)
				return r;
		}
		throw new RuntimeException("No typical rendition found");
	}

	public static List<Rendition> stripTypical(List<Rendition> renditions) {
		return renditions.stream().filter(r -> r.getVariant() != Variant.TYPICAL).collect(Collectors.toList());
	}

	/**
	 * Joins entries of the form "<parent path><encoded name> <width>w" with commas; null input
	 * gives null and an empty list gives "".
	 */
	public static String buildSrcset(List<Rendition> renditions, String typicalPath) {
		if (renditions != null) {
			String parentPath = IO.parentPath(typicalPath);
			StringJoiner sj = new StringJoiner(",");
			for (Rendition r : renditions) {
				sj.add(parentPath + r.getEncodedName() + " " + r.getWidth() + "w");
			}
			return sj.toString();
		}
		return null;
	}

	/**
	 * Removes the expected names from a sorted copy of the keys, then walks every remaining name
	 * that starts with the base name and deletes those that are variants or share the base name
	 * and end in an output format extension. For "cat.jpg", a stray "cat-640w.jpg" is deleted
	 * while "catalog.jpg" is kept.
	 */
	private void deleteUnusedVariants(Map<String, CachedFile> contents, List<Rendition> renditions) throws IOException {
		if (!ao.hasDisplayableImage())
			return;
		TreeSet<String> keys = new TreeSet<>(contents.keySet());
		for (Rendition r : renditions) {
			keys.remove(r.getName());
		}
		String prefix = IO.baseName(ao.getName());
		String ceiling;
		// Names sharing the prefix sit together in sorted order, so the walk stops at the first
		// that does not start with it; removing each key lets ceiling move on.
		while ((ceiling = keys.ceiling(prefix)) != null) {
			if (!ceiling.startsWith(prefix))
				break;
			keys.remove(ceiling);
			if (isVariant(ceiling, ao.getName()) || isSameBase(ceiling, ao.getName())) {
				for (OutputFormat format : OutputFormat.values()) {
                    if (ceiling.endsWith("." + format.getExtension())) {
                        File toDelete = contents.get(ceiling);
                        toDelete.delete();
                    }
                }
			}
		}
	}

	/**
	 * Thumbnail files are checked against thumbRenditions and slide files against
	 * closeupRenditions.
	 */
	void deleteUnusedVariants(Map<String, CachedFile> thumbsContents, Map<String, CachedFile> slidesContents) throws IOException {
		deleteUnusedVariants(thumbsContents, thumbRenditions);
		deleteUnusedVariants(slidesContents, closeupRenditions);
	}

	static List<File> listVariantsFor(File typicalFile) {
		// listFiles returns null when the parent cannot be listed, which yields an empty list.
		File[] content = typicalFile.getParentFile().listFiles();
		ArrayList<File> files = new ArrayList<>();
		if (content != null) {
			for (File f : content) {
				if (isVariant(f.getName(), typicalFile.getName()))
					files.add(f);
			}
		}
		return files;
	}

	/**
	 * The text before the last dash must equal IO.baseName of the typical name and the whole name
	 * must match variantPattern.
	 */
	public static boolean isVariant(String testName, String typicalName) {
		String baseName = IO.baseName(typicalName);
		String root = nameRoot(testName);
		return root.equals(baseName) && variantPattern.matcher(testName).matches();
	}

	public static boolean isSameBase(String testName, String typicalName) {
		return IO.baseName(testName).equals(IO.baseName(typicalName));
	}

	/**
	 * Cuts at the last dash: "my-cat-640w.jpg" gives "my-cat"; a name with no dash comes back
	 * whole.
	 */
	public static String nameRoot(String name) {
		int dashIndex = name.lastIndexOf('-');
		return dashIndex > -1 ? name.substring(0, dashIndex) : name;
	}

	/**
	 * Keeps the dash: "my-cat-640w.jpg" gives "-640w.jpg"; no dash gives "".
	 */
	public static String nameSuffix(String name) {
		int dashIndex = name.lastIndexOf('-');
		return dashIndex > -1 ? name.substring(dashIndex) : "";
	}

	/**
	 * Dirty as soon as any expected rendition name is missing from the contents; otherwise
	 * MileNixUtilities.isDirty decides from the typical file.
	 */
	private boolean isDirty(File typicalFile, Map<String, CachedFile> contents, List<Rendition> renditions) {
		for (Rendition r : renditions) {
			if (!contents.containsKey(r.getName()))
				return true;
		}
		return MileNixUtilities.isDirty(typicalFile, ao);
	}

	boolean isThumbsDirty(File typicalThumbFile, Map<String, CachedFile> thumbsContents) {
		return isDirty(typicalThumbFile, thumbsContents, thumbRenditions);
	}

	boolean isCloseupsDirty(File typicalCloseupFile, Map<String, CachedFile> slidesContents) {
		return isDirty(typicalCloseupFile, slidesContents, closeupRenditions);
	}
}
