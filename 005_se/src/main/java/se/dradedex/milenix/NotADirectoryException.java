package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a file is given where a directory is required.
 */
public class NotADirectoryException extends IOException {

    private final File file;

    public NotADirectoryException(String message, File file) {
        super(message + ": " + file);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
