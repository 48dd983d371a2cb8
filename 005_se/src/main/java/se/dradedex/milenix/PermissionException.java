package se.dradedex.milenix;

/**
 * Thrown when an album object operation is refused, for example deleting a folder that still
 * holds files which are not part of the album. Unchecked, like its parent.
 */
public class PermissionException extends SecurityException {

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
