package se.dradedex.milenix.event;

import java.io.File;
import java.util.EventListener;

/**
 * Receives the progress of an upload or other transfer.
 */
public interface TransferListener extends EventListener {

    void fileProcessingStarted(ProgressEvent e);

    void fileProcessingFinished(ProgressEvent e);

    void fileProcessingProgress(ProgressEvent e);

    /**
     * Progress that belongs to no single file, such as connecting.
     */
    default void progress(ProgressEvent e) {
        // Ignored unless overridden
    }

    void errorOccured(Throwable t, File f);
}
