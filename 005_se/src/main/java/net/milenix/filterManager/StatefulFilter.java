package net.milenix.filterManager;

/**
 * A filter with internal state that can be captured and restored.
 */
public interface StatefulFilter {
	/**
	 * The filter's internal state, as a standalone copy that {@link #restore} accepts.
	 */
	Object state();

	/**
	 * Whether the filter is in its neutral state.
	 */
	boolean isNeutral();

	/**
	 * Restore a state previously returned by {@link #state()}.
	 */
	void restore(Object state);

	/**
	 * Take over what is needed from a preceding filter instance.
	 */
	default void continueFrom(MileNixImageFilter predecessor) {
	}

	/**
	 * Notification that the filter has been stored.
	 */
	default void stored() {
	}
}
