package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

/**
 * Progress of album making, sent to AlbumBeanListeners. A listener may ask to abort by calling
 * abortProcessing.
 */
public class AlbumBeanEvent extends EventObject {

    /** The folder being processed */
    public final File dir;
    /** The folder's path relative to the parent of the album's root folder */
    public final String directory;
    /** What is being done, or the name of the file being processed */
    public String msg;
    /** Number of the file in its folder, 1 for the first; 0 for the folder itself */
    public final int imageNum;
    /** Number of files in the folder */
    public final int totalImages;
    /** Files processed so far in the whole album */
    public final int processedFiles;
    /** Files to process in the whole album */
    public final int totalFiles;
    private volatile boolean aborted;

    public AlbumBeanEvent(Object source, File dir, String directory, String msg, int imageNum, int totalImages,
            int processedFiles, int totalFiles) {
        super(source);
        this.dir = dir;
        this.directory = directory;
        this.msg = msg;
        this.imageNum = imageNum;
        this.totalImages = totalImages;
        this.processedFiles = processedFiles;
        this.totalFiles = totalFiles;
    }

    public void abortProcessing() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }
}
