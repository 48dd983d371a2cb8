package net.milenix.filterManager;

/**
 * A filter that needs the {@link FilterGeometry} of the filters preceding it. The geometry is set
 * before the filter renders and before it is asked for a part, and may be {@code null} when it
 * cannot be computed.
 */
public interface PlacedOnPhoto {
	/**
	 * Called while holding the filter's lock, just before rendering or hit-testing; null means the
	 * geometry is unknown.
	 */
	void setPhotoGeometry(FilterGeometry geometry);
}
