/*
 * Marks a ProgressEvent as counted in bytes; each constructor hands its arguments unchanged to the
 * matching ProgressEvent constructor.
 */
package se.dradedex.milenix.event;

/**
 * Progress counted in bytes.
 */
public class ByteProgressEvent extends ProgressEvent {

    /**
     * Both messages start null and both counts zero, so isIndeterminate is true until total is
     * set.
     */
    public ByteProgressEvent(Object source) {
        super(source);
    }

    public ByteProgressEvent(Object source, String msg, long processed, long total) {
        super(source, msg, processed, total);
    }

    public ByteProgressEvent(Object source, String subMessage, String msg, long processed, long total) {
        super(source, subMessage, msg, processed, total);
    }
}
