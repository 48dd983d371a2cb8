package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import se.dradedex.util.Orientation;

/**
 * Transformations between the eight right-angle/mirror orientations, in normalized (0..1)
 * coordinates.
 */
public final class Reorientation {

	private Reorientation() {
	}

	/** The normalized transform of the given orientation; identity for orientation 1 and unknown
	 * values. */
	static AffineTransform upright(Orientation o) {
		// Each matrix stays within the unit square through a translation of 1. For example, case 3
		// sends (0.25, 0.5) to (0.75, 0.5).
		switch (o.getValue()) {
		case 2: // mirrored horizontally
			return new AffineTransform(-1, 0, 0, 1, 1, 0);
		case 3: // rotated 180 degrees
			return new AffineTransform(-1, 0, 0, -1, 1, 1);
		case 4: // mirrored vertically
			return new AffineTransform(1, 0, 0, -1, 0, 1);
		case 5:
			return new AffineTransform(0, 1, 1, 0, 0, 0);
		case 6: // rotated 90 degrees
			return new AffineTransform(0, 1, -1, 0, 1, 0);
		case 7:
			return new AffineTransform(0, -1, -1, 0, 1, 1);
		case 8: // rotated 270 degrees
			return new AffineTransform(0, -1, 1, 0, 0, 1);
		default: // 1
			return new AffineTransform();
		}
	}

	/** Transformation from frame-of-{@code from} coordinates to frame-of-{@code to} ones. */
	public static AffineTransform between(Orientation from, Orientation to) {
		// Undoes from's orientation first, then applies to's, because concatenate makes the
		// inverse run first.
		AffineTransform t = upright(to);
		try {
			t.concatenate(upright(from).createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new IllegalStateException(e); // All orientation transforms are invertible.
		}
		return t;
	}

	/** The transform swaps the x and y axes. */
	public static boolean swapsSides(AffineTransform t) {
		// Right-angle transforms have a scaleX of 0 or ±1, so 0.5 separates swapping from not
		// swapping.
		return Math.abs(t.getScaleX()) < 0.5;
	}

	/** The transform mirrors content (negative determinant). */
	public static boolean mirrors(AffineTransform t) {
		return t.getDeterminant() < 0;
	}

	/** The size after the transform of something sized w by h before it. */
	public static double[] size(AffineTransform t, double w, double h) {
		return swapsSides(t) ? new double[]{h, w} : new double[]{w, h};
	}

	/**
	 * Carry every {@link Reorientable} filter of the list through an orientation change.
	 *
	 * @param from the current orientation.
	 * @param to the new orientation.
	 * @param before the image size before the change.
	 * @return whether any filter was reoriented.
	 */
	public static boolean apply(FilterList chain, Orientation from, Orientation to, Dimension before) {
		// This compares Orientation references; equal but distinct values fall through to the
		// isIdentity check.
		if (chain == null || chain.getFilters() == null || from == to)
			return false;
		AffineTransform t = between(from, to);
		if (t.isIdentity())
			return false;
		boolean moved = false;
		for (MileNixImageFilter f : chain.getFilters()) {
			if (f instanceof Reorientable) {
				// This lock is shared with rendering and hit-testing, so coordinates don't move
				// mid-render.
				synchronized (f) {
					((Reorientable) f).reorient(t, before);
				}
				moved = true;
			}
		}
		return moved;
	}
}
