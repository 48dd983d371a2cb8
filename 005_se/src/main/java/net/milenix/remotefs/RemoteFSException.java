package net.milenix.remotefs;

/**
 * A request the remote server refused or that the remote file system couldn't carry out.
 * Broken connections are reported as IOException instead.
 */
public class RemoteFSException extends Exception {

	public RemoteFSException(String message) {
		super(message);
	}

	public RemoteFSException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public RemoteFSException(String message, Throwable cause) {
		super(message, cause);
	}
}
