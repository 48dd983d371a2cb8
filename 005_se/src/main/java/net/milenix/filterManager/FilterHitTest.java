package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.List;

import se.dradedex.milenix.ModifiesSize;

/**
 * Maps pointer positions onto filter parts, walking the draw order backwards and mapping the point
 * through every {@link MapsPoints} filter. Size-changing filters without such a mapping stop the walk.
 */
public final class FilterHitTest {

	/**
	 * A resolved filter part: the filter, plus the coordinates and the image dimensions in the
	 * filter's own frame of reference.
	 */
	public static final class Hit {
		public final MileNixImageFilter filter;
		public final double x;
		public final double y;
		public final int width;
		public final int height;

		Hit(MileNixImageFilter filter, double x, double y, int width, int height) {
			this.filter = filter;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/** Put the part into its selected state. */
		public void select() {
			((EditableFilter) filter).selectPartAt(x, y, width, height);
		}
	}

	private FilterHitTest() {
	}

	/**
	 * The effective draw order: the pre-scale stage followed by the post-scale stage.
	 */
	static List<MileNixImageFilter> drawOrder(FilterList chain) {
		FilterPipeline pipeline = new FilterPipeline(chain);
		// stage returns a fresh list, so appending the post-scale stage leaves the filter list
		// untouched.
		List<MileNixImageFilter> order = pipeline.stage(true);
		order.addAll(pipeline.stage(false));
		return order;
	}

	/**
	 * Find the filter part behind the given pointer position, with the coordinates and image size
	 * translated into that filter's frame.
	 *
	 * @param chain   the filter list of the displayed image.
	 * @param x       the pointer position in the displayed image.
	 * @param imageW  that image's width.
	 * @param imageH  that image's height.
	 * @return the topmost hit, or {@code null} when nothing is under the pointer or the point cannot
	 * be mapped through a filter.
	 */
	public static Hit at(FilterList chain, double x, double y, int imageW, int imageH) {
		// Points outside the displayed image never hit; every mapped point below faces the same
		// bounds check.
		if (x < 0 || y < 0 || x >= imageW || y >= imageH)
			return null;
		List<MileNixImageFilter> order = drawOrder(chain);
		Dimension size = new Dimension(imageW, imageH);
		// Walks from the topmost filter down. At each step, x, y and size are in the output frame
		// of order.get(i).
		for (int i = order.size() - 1; i >= 0; i--) {
			MileNixImageFilter f = order.get(i);
			try {
				// Only the filters before f are passed, so a PlacedOnPhoto filter sees the
				// geometry of what renders beneath it.
				if (f instanceof EditableFilter && hasPartAt(f, order.subList(0, i), x, y, size))
					return new Hit(f, x, y, size.width, size.height);
				if (f instanceof MapsPoints) {
					// Move the point into the input frame of this filter.
					MapsPoints m = (MapsPoints) f;
					// toInput must read the output size before inputSize replaces it.
					Point2D p = m.toInput(x, y, size);
					if (p == null)
						return null;
					size = m.inputSize(size);
					x = p.getX();
					y = p.getY();
					if (size == null || size.width <= 0 || size.height <= 0 || x < 0 || y < 0
							|| x >= size.width || y >= size.height)
						return null;
				} else if (f instanceof ModifiesSize) {
					// A size change we cannot place the pointer through.
					return null;
				}
			} catch (RuntimeException e) {
				// A filter that throws while mapping or hit-testing counts as no hit.
				return null;
			}
		}
		return null;
	}

	/** Asks a filter for a part at the point; a {@link PlacedOnPhoto} filter first gets the geometry
	 *  of the filters before it, under its lock. */
	private static boolean hasPartAt(MileNixImageFilter f, List<MileNixImageFilter> before, double x,
			double y, Dimension size) {
		if (!(f instanceof PlacedOnPhoto))
			return ((EditableFilter) f).hasPartAt(x, y, size.width, size.height);
		// This is the same lock rendering holds, so the geometry set here cannot swap under a
		// running render.
		synchronized (f) {
			((PlacedOnPhoto) f).setPhotoGeometry(
					FilterGeometry.before(before, new Dimension(size.width, size.height)));
			return ((EditableFilter) f).hasPartAt(x, y, size.width, size.height);
		}
	}

}
