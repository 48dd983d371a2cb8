package se.dradedex.milenix;

import java.io.File;

/**
 * The files in which the program keeps its data about a folder, in the folder's .milenix folder.
 */
public class ControlFiles {

    private ControlFiles() {
    }

    /**
     * The .milenix folder of a folder.
     */
    public static File milenix(File dir) {
        return new File(dir, AlbumObjectImpl.MILENIX_FOLDER_NAME);
    }

    /**
     * The folder's own settings.
     */
    public static File meta(File dir) {
        return new File(milenix(dir), "meta.properties");
    }

    /**
     * The folder's album files in their order, with their excluded state.
     */
    public static File albumfiles(File dir) {
        return new File(milenix(dir), AlbumObjectImpl.ALBUMFILES_FILE_NAME);
    }

    /**
     * The captions of the folder's files, by file name.
     */
    public static File comments(File dir) {
        return new File(milenix(dir), "comments.properties");
    }
}
