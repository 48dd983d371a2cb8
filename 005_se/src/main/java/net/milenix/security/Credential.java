package net.milenix.security;

/**
 * A user name with its secret: a password or an access token.
 */
public class Credential {

	private final String username;
	private final String secret;
	private boolean requestNewToken;

	public Credential(String username, String secret) {
		this.username = username;
		this.secret = secret;
	}

	public String getUsername() {
		return username;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * @return true if the server is asked for a new access token in exchange for this credential
	 */
	public boolean isRequestNewToken() {
		return requestNewToken;
	}

	public void setRequestNewToken(boolean requestNewToken) {
		this.requestNewToken = requestNewToken;
	}
}
