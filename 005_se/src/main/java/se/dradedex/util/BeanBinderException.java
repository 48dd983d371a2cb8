package se.dradedex.util;

/**
 * One or more bean properties could not be read or set by BeanBinder.
 */
public class BeanBinderException extends RuntimeException {
	public BeanBinderException(String message) {
		super(message);
	}

	public BeanBinderException(String message, Throwable cause) {
		super(message, cause);
	}
}
