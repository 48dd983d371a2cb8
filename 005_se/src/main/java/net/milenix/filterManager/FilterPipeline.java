package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.util.Stopwatch;

/**
 * Runs the "pre-scale" and "post-scale" filters of a
 * filter list up to its current position.
 * 
 *
 */
public class FilterPipeline {
	private final FilterList filterList;
	
	public FilterPipeline( FilterList filterList ) {
		this.filterList = filterList;
	}
	
	/**
	 * Pipeline for the filter list of the given AlbumObject.
	 */
	public FilterPipeline( AlbumObject ao ) {
		// Reads the "filterList" property. When the property is absent, the list is null and every
		// stage is empty.
		this( (FilterList)ao.getProperties().get("filterList") );
	}

	public FilterList getFilterList() {
		return filterList;
	}

	/**
	 * The filters before the list's position that render in the given stage, in list order.
	 * Filters that are both pre-scale and post-scale belong to the pre-scale stage.
	 */
	public List<MileNixImageFilter> stage(boolean prescale) {
		List<MileNixImageFilter> tools = new ArrayList<MileNixImageFilter>();
		if (filterList == null || filterList.getFilters() == null)
			return tools;
		// Only filters before the list's position run. The min guards against a position past the
		// end of the list.
		int n = Math.min(filterList.getPosition(), filterList.getFilters().size());
		for (int i = 0; i < n; i++) {
			MileNixImageFilter f = filterList.getFilters().get(i);
			if (f == null)
				continue;
			// This parses as prescale ? isPrescale : (isPostscale && !isPrescale), so a filter
			// flagged as both runs only in the pre-scale stage.
			if (prescale ? f.isPrescale() : f.isPostscale() && !f.isPrescale())
				tools.add(f);
		}
		return tools;
	}

	public boolean hasPrescaleFilters() {
		return !stage(true).isEmpty();
	}

	public boolean hasPostscaleFilters() {
		return !stage(false).isEmpty();
	}

	public BufferedImage processFilters(BufferedImage im) {
		im = processPrescaleFilters(im);
		im = processPostscaleFilters(im);
		return im;
	}

	public BufferedImage processPrescaleFilters(BufferedImage im) {
		return processPrescaleFilters(im, null);
	}

	/**
	 * Run the prescale filters accepted by the predicate.
	 *
	 * @param include - selects the filters to run, or null for all.
	 */
	public BufferedImage processPrescaleFilters(BufferedImage im, Predicate<MileNixImageFilter> include) {
		return process(true, im, include);
	}

	public BufferedImage processPostscaleFilters(BufferedImage im) {
		return processPostscaleFilters(im, null);
	}

	/**
	 * Run the postscale filters accepted by the predicate.
	 *
	 * @param include - selects the filters to run, or null for all.
	 */
	public BufferedImage processPostscaleFilters(BufferedImage im, Predicate<MileNixImageFilter> include) {
		return process(false, im, include);
	}

	private BufferedImage process(boolean prescale, BufferedImage im, Predicate<MileNixImageFilter> include) {
		// The filters that have rendered before the current one; for the post-scale stage this
		// includes the accepted pre-scale filters.
		List<MileNixImageFilter> before = new ArrayList<MileNixImageFilter>();
		// For the post-scale stage, the geometry starts with the pre-scale filters the predicate
		// accepts, matching what actually rendered.
		if (!prescale)
			for (MileNixImageFilter t : stage(true))
				if (include == null || include.test(t))
					before.add(t);
		for (MileNixImageFilter filter : stage(prescale)) {
			if (include != null && !include.test(filter))
				continue;
			Stopwatch sw = new Stopwatch(filter.getName());
			sw.start();
			// Geometry and rendering happen under the filter's lock so the geometry isn't replaced
			// mid-render.
			if (filter instanceof PlacedOnPhoto) {
				synchronized (filter) {
					((PlacedOnPhoto) filter)
							.setPhotoGeometry(FilterGeometry.before(before, new Dimension(im.getWidth(), im.getHeight())));
					im = filter.renderImage(im);
				}
			} else {
				im = filter.renderImage(im);
			}
			// Added after rendering, so the next filter's geometry includes this one.
			before.add(filter);
			if (MileNix.logger.isLoggable(Level.FINER))
				MileNix.logger.finer("Rendered with tool " + filter.getClass() + ": "+sw);
		}
		return im;
	}

	/**
	 * The geometry of the filters before the given one in the draw order (all filters when it isn't
	 * in the list), for an image of the given size.
	 *
	 * @return the geometry, or {@code null} when it cannot be computed.
	 */
	public FilterGeometry geometryBefore(MileNixImageFilter tool, Dimension imageSize) {
		List<MileNixImageFilter> order = FilterHitTest.drawOrder(filterList);
		int i = order.indexOf(tool);
		// A tool missing from the draw order gets the geometry of the whole draw order.
		return FilterGeometry.before(i >= 0 ? order.subList(0, i) : order, imageSize);
	}

	public Dimension getPrescaleFilteredSize(Dimension dim) {
		return filteredSize(stage(true), dim);
	}

	public Dimension getPostscaleFilteredSize(Dimension dim) {
		return filteredSize(stage(false), dim);
	}

	private static Dimension filteredSize(List<MileNixImageFilter> tools, Dimension dim) {
		for (MileNixImageFilter filter : tools)
			if (filter instanceof ModifiesSize)
				dim = ((ModifiesSize)filter).getModifiedSize(dim, null);
		return dim;
	}
}
