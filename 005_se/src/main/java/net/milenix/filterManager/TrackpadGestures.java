package net.milenix.filterManager;

/**
 * Receives trackpad gestures: pinch-to-zoom and two-finger rotation, bracketed by
 * {@link #gestureBegan()} and {@link #gestureEnded()}.
 */
public interface TrackpadGestures {
	/** A gesture started. */
	default void gestureBegan() {}

	/** A magnification step of the gesture. */
	default void magnify(double magnification) {}

	/** A rotation step of the gesture, in degrees. */
	default void rotate(double degrees) {}

	/** The gesture ended. */
	default void gestureEnded() {}
}
