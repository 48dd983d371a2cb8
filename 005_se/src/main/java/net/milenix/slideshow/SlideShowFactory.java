/*
 * Creates slide shows and lists the keys of registered slide-show classes, kept in insertion
 * order, with only "default" registered.
 */
package net.milenix.slideshow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.dradedex.milenix.AlbumObject;

public class SlideShowFactory {

	private static Map slideShowClasses = new LinkedHashMap() {
		{
			put("default", BasicSlideShow.class);
		}
	};

	/**
	 * Factory method for SlideShows
	 */
	public static SlideShow createSlideShow(List<AlbumObject> albumObjects, AlbumObject startObject) {
		// Builds a BasicSlideShow whatever keys are registered.
		return new BasicSlideShow(albumObjects, startObject);
	}

	/**
	 * Returns the keys of all registered slideshows
	 */
	public static String[] getSlideShowKeys() {
		Set keys = slideShowClasses.keySet();
		// The typed array argument makes the result a String[], so the cast from the raw set's
		// return type succeeds.
		return (String[]) keys.toArray(new String[keys.size()]);
	}
}
