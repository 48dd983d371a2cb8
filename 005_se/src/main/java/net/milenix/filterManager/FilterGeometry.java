package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import se.dradedex.milenix.ModifiesSize;

/**
 * The geometry of a chain of filters: an immutable affine transform in normalized (0..1) coordinates
 * mapping the chain's input to its output, optionally with the photo size and image size it was
 * computed for. Chains containing a size change without a {@link MapsPoints} mapping, or a mapping
 * that is not affine, have no geometry ({@code null}).
 */
public final class FilterGeometry {
	/** The geometry of a chain that moves nothing. */
	private static final FilterGeometry IDENTITY = new FilterGeometry(new AffineTransform(), null, null);

	/**
	 * Maps normalized input coordinates to normalized output coordinates. It is never mutated
	 * after construction, which is why getTransform hands out a copy.
	 */
	private final AffineTransform transform;
	/** The input size of the chain, or null for a chain-computed geometry. */
	private final Dimension photoSize;
	/** The size of the image the geometry was computed for. */
	private final Dimension imageSize;

	private FilterGeometry(AffineTransform transform, Dimension photoSize, Dimension imageSize) {
		this.transform = transform;
		this.photoSize = photoSize;
		this.imageSize = imageSize;
	}

	/**
	 * The geometry of the whole effective draw order of the chain.
	 *
	 * @param imageSize the input size of the chain.
	 * @return the chain's geometry, or {@code null} for a chain that cannot be mapped.
	 */
	public static FilterGeometry of(FilterList chain, Dimension imageSize) {
		return of(FilterHitTest.drawOrder(chain), imageSize);
	}

	/**
	 * The geometry of the given filters, which produce an image of {@code imageSize}: their input size
	 * is derived backwards through the {@link MapsPoints} filters first.
	 *
	 * @return the geometry, or {@code null} when the sizes cannot be derived.
	 */
	public static FilterGeometry before(List<MileNixImageFilter> order, Dimension imageSize) {
		if (imageSize == null || imageSize.width <= 0 || imageSize.height <= 0)
			return null;
		Dimension size = new Dimension(imageSize);
		// Walks from the last filter back to the first, turning the output size into the chain's
		// input size. A size change with no inverse mapping leaves the input size unknown.
		for (int i = order.size() - 1; i >= 0; i--) {
			MileNixImageFilter f = order.get(i);
			try {
				if (f instanceof MapsPoints) {
					size = ((MapsPoints) f).inputSize(size);
					if (size == null || size.width <= 0 || size.height <= 0)
						return null;
				} else if (f instanceof ModifiesSize) {
					return null;
				}
			} catch (RuntimeException e) {
				return null;
			}
		}
		// The forward pass starts from the derived input size. photoSize becomes that input size
		// and imageSize the requested output size.
		FilterGeometry g = of(order, size);
		return g == null ? null : new FilterGeometry(g.transform, size, new Dimension(imageSize));
	}

	private static FilterGeometry of(List<MileNixImageFilter> order, Dimension imageSize) {
		if (order.isEmpty())
			return IDENTITY;
		if (imageSize == null || imageSize.width <= 0 || imageSize.height <= 0)
			return null;
		AffineTransform total = new AffineTransform();
		Dimension size = new Dimension(imageSize);
		// Stays false when no filter maps points, so a chain of same-size filters returns the
		// shared IDENTITY instance.
		boolean moved = false;
		for (MileNixImageFilter f : order) {
			try {
				// The filter gets a copy, so one that alters its argument cannot disturb size.
				Dimension modified = f instanceof ModifiesSize
						? ((ModifiesSize) f).getModifiedSize(new Dimension(size), null) : size;
				if (f instanceof MapsPoints) {
					if (modified == null || modified.width <= 0 || modified.height <= 0)
						return null;
					AffineTransform step = step((MapsPoints) f, size, modified);
					if (step == null)
						return null;
					// preConcatenate applies this step after the filters already folded in,
					// because each step maps its filter's input to its output.
					total.preConcatenate(step);
					moved = true;
				} else if (modified == null || modified.width != size.width
						|| modified.height != size.height) {
					return null; // a size change with no declared matrix
				}
				size = new Dimension(modified);
			} catch (RuntimeException | NoninvertibleTransformException e) {
				return null;
			}
		}
		return moved ? new FilterGeometry(total, null, null) : IDENTITY;
	}

	/**
	 * The normalized input→output transform of one point-map: its affine part is fitted from
	 * {@link MapsPoints#toInput} at three corners and verified at the far corner and an interior
	 * sample. A map that isn't affine within the tolerance yields {@code null}.
	 */
	private static AffineTransform step(MapsPoints f, Dimension size, Dimension modified)
			throws NoninvertibleTransformException {
		// Samples are taken in output pixels: a, b and c fix the affine map, while d and s only
		// verify it.
		Point2D a = f.toInput(0, 0, modified);
		Point2D b = f.toInput(modified.width, 0, modified);
		Point2D c = f.toInput(0, modified.height, modified);
		Point2D d = f.toInput(modified.width, modified.height, modified);
		Point2D s = f.toInput(modified.width / 3.0, modified.height / 2.0, modified);
		if (a == null || b == null || c == null || d == null || s == null)
			return null;
		// Output-pixel to input-pixel matrix: the columns are the edge vectors per pixel and a is
		// the translation. For example, a 200-wide output with b - a = (400, 0) gives an x scale
		// of 2.
		AffineTransform onFilter = new AffineTransform(
				(b.getX() - a.getX()) / modified.width, (b.getY() - a.getY()) / modified.width,
				(c.getX() - a.getX()) / modified.height, (c.getY() - a.getY()) / modified.height,
				a.getX(), a.getY());
		// The tolerance is in input pixels and grows with the image. For example, a 1000x800 input
		// allows 2 pixels.
		double margin = 1.0 + 1.0e-3 * Math.max(size.width, size.height);
		if (onFilter.transform(new Point2D.Double(modified.width, modified.height), null).distance(d) > margin
				|| onFilter.transform(new Point2D.Double(modified.width / 3.0, modified.height / 2.0), null)
						.distance(s) > margin)
			return null;
		// Composes normalized input → input pixels → output pixels → normalized output. Because
		// concatenate makes the last-added matrix run first, the scale to input pixels is applied
		// first.
		AffineTransform in = AffineTransform.getScaleInstance(1.0 / modified.width, 1.0 / modified.height);
		in.concatenate(onFilter.createInverse());
		in.concatenate(AffineTransform.getScaleInstance(size.width, size.height));
		return in;
	}

	/** The normalized transform; the returned matrix is a copy. */
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	/**
	 * @return the ratio of the photo size to the image size (by their shorter sides), or {@code 1}
	 * when no photo size is known.
	 */
	public double getScale() {
		if (photoSize == null)
			return 1;
		// Only the shorter sides are compared. For example, photo 4000x3000 over image 800x600
		// gives 5. imageSize is always set whenever photoSize is.
		return Math.min(photoSize.width, photoSize.height) / (double) Math.min(imageSize.width,
				imageSize.height);
	}

	public Dimension getPhotoSize() {
		return photoSize == null ? null : new Dimension(photoSize);
	}

	public Dimension getImageSize() {
		return imageSize == null ? null : new Dimension(imageSize);
	}

	/**
	 * Is this the same geometry? Every matrix coefficient and the photo-to-image size ratios must
	 * agree within 0.2 percent.
	 */
	public boolean isSame(FilterGeometry that) {
		if (that == null)
			return false;
		double[] a = new double[6];
		double[] b = new double[6];
		transform.getMatrix(a);
		that.transform.getMatrix(b);
		for (int i = 0; i < 6; i++)
			if (Math.abs(a[i] - b[i]) > 0.002 * Math.max(1, Math.abs(a[i])))
				return false;
		// A chain-computed geometry never matches one that carries sizes.
		if ((photoSize == null) != (that.photoSize == null))
			return false;
		if (photoSize == null)
			return true;
		// The ratios are compared per axis, so a change in aspect ratio makes the geometries
		// differ even when the shorter-side scale matches.
		double[] scale = {(double) photoSize.width / imageSize.width, (double) photoSize.height
				/ imageSize.height};
		double[] scaleThat = {(double) that.photoSize.width / that.imageSize.width,
				(double) that.photoSize.height / that.imageSize.height};
		return Math.abs(scale[0] - scaleThat[0]) <= 0.002 * scale[0]
				&& Math.abs(scale[1] - scaleThat[1]) <= 0.002 * scale[1];
	}

	public boolean isIdentity() {
		return transform.isIdentity();
	}

	/**
	 * Map a rectangle in normalized (0..1) coordinates through the transform, returning the bounds of
	 * the result clipped to the unit square.
	 *
	 * @return the rectangle, or {@code null} when its mapped center lies outside the unit square.
	 */
	public Rectangle2D toOutput(double x, double y, double w, double h) {
		// This shortcut skips the center check and the clipping, so a rectangle outside the unit
		// square comes back unchanged.
		if (transform.isIdentity())
			return new Rectangle2D.Double(x, y, w, h);
		Point2D c = transform.transform(new Point2D.Double(x + w / 2, y + h / 2), null);
		if (c.getX() < 0 || c.getY() < 0 || c.getX() > 1 || c.getY() > 1)
			return null;
		// All four corners are mapped because rotations and mirrors can move any corner to an
		// extreme.
		double[] corners = {x, y, x + w, y, x, y + h, x + w, y + h};
		transform.transform(corners, 0, corners, 0, 4);
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < corners.length; i += 2) {
			minX = Math.min(minX, corners[i]);
			maxX = Math.max(maxX, corners[i]);
			minY = Math.min(minY, corners[i + 1]);
			maxY = Math.max(maxY, corners[i + 1]);
		}
		// Clip to the unit square.
		minX = Math.max(0, minX);
		minY = Math.max(0, minY);
		maxX = Math.min(1, maxX);
		maxY = Math.min(1, maxY);
		// A rectangle that only partly overlaps the square shrinks to the overlap; an edge-on
		// result has zero width or height.
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}
}
