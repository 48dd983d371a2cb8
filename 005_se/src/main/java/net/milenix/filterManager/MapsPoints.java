package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * A filter whose output coordinates can be mapped back to its input image.
 */
public interface MapsPoints {
	/**
	 * The size of the input image that yields an output image of the given size.
	 */
	Dimension inputSize(Dimension output);

	/**
	 * Map a coordinate of the filter's output image, of the given size, to the corresponding
	 * coordinate of its input image, or {@code null} when there is none.
	 */
	Point2D toInput(double x, double y, Dimension output);
}
