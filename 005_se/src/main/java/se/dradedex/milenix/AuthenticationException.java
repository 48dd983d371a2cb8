package se.dradedex.milenix;

/**
 * The server refused a sign-in. The message is the server's error code; the text shown to the
 * user is the one of key "ui." + code.
 */
public class AuthenticationException extends Exception {

	public AuthenticationException(String errorCode) {
		super(errorCode);
	}
}
