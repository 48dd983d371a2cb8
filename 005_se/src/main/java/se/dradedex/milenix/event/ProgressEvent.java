package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Progress of a transfer. The fields are public and updated in place by the sender; a listener
 * can stop the transfer with {@link #abortProcessing()}.
 */
public class ProgressEvent extends EventObject {

    /**
     * What is being processed, typically a file name.
     */
    public String msg;
    /**
     * Where it is processed, typically the folder name.
     */
    public String subMessage;
    public long processed;
    /**
     * Zero or less when the total is not known.
     */
    public long total;
    private volatile boolean aborted;

    public ProgressEvent(Object source) {
        this(source, null, null, 0, 0);
    }

    public ProgressEvent(Object source, String msg, long processed, long total) {
        this(source, null, msg, processed, total);
    }

    public ProgressEvent(Object source, String subMessage, String msg, long processed, long total) {
        super(source);
        this.subMessage = subMessage;
        this.msg = msg;
        this.processed = processed;
        this.total = total;
    }

    public void update(String subMessage, String msg, long processed) {
        this.subMessage = subMessage;
        this.msg = msg;
        this.processed = processed;
    }

    public boolean isIndeterminate() {
        return total <= 0;
    }

    public void abortProcessing() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + subMessage + ", " + msg + ", " + processed + "/" + total + "]";
    }
}
