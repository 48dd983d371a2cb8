package se.dradedex.util;

import java.io.IOException;

/**
 * A file could not be written or deleted because access was denied.
 */
public class PermissionDeniedException extends IOException {
	public PermissionDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
