/*
 * Marks a ProgressEvent as counted in files; every constructor passes its arguments on unchanged
 * to ProgressEvent.
 */
package se.dradedex.milenix.event;

/**
 * Progress counted in files.
 */
public class FileProgressEvent extends ProgressEvent {

    public FileProgressEvent(Object source) {
        super(source);
    }

    /**
     * Leaves subMessage null; a total of zero or less makes isIndeterminate return true.
     */
    public FileProgressEvent(Object source, String msg, long processed, long total) {
        super(source, msg, processed, total);
    }

    public FileProgressEvent(Object source, String subMessage, String msg, long processed, long total) {
        super(source, subMessage, msg, processed, total);
    }
}
