package net.milenix.filterManager;

/**
 * A filter with parts (handles, shapes) that the host can pick with the pointer.
 */
public interface EditableFilter {
	/**
	 * Would clicking the given point grab one of this filter's parts?
	 * @param displayWidth  the width of the image the point lies in.
	 * @param displayHeight the height of the image the point lies in.
	 */
	boolean hasPartAt(double screenX, double screenY, int displayWidth, int displayHeight);

	/**
	 * Take control of the part under the point.
	 * @param displayWidth  the width of the image the point lies in.
	 * @param displayHeight the height of the image the point lies in.
	 */
	void selectPartAt(double screenX, double screenY, int displayWidth, int displayHeight);

	/**
	 * Whether the filter has parts that respond to pointer events at all.
	 */
	default boolean hasParts() {
		// Implementers with no pointer-driven parts override this to return false; by default
		// every editable filter counts as having parts.
		return true;
	}
}
