package se.dradedex.milenix;

import java.io.File;

/**
 * Names the pages an album is made of.
 */
public interface PageNamer {

    /**
     * @param dir the image folder
     * @param n the number of the index page of the folder, 0 for the first
     */
    String getIndexName(File dir, int n);

    /**
     * @param file the image or other file the slide page shows
     */
    String getSlideName(File file);
}
