package se.dradedex.io;

/**
 * A file that caches what it learns from the file system.
 */
public interface Cached {
	/**
	 * Turns caching on or off; off drops what is cached and asks the file system every time.
	 */
	void setCacheing(boolean cacheing);
}
