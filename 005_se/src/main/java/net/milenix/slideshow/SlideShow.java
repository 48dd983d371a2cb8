package net.milenix.slideshow;

/**
 * A full screen show of a list of album objects, made by {@link SlideShowFactory}.
 */
public interface SlideShow {

	/**
	 * Shows the slide show, starting with its start object.
	 */
	void start();
}
