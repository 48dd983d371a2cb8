package net.milenix.security;

/**
 * Stands for a sign-in made in the browser: the random state handed to the sign-in page
 * identifies it towards the server.
 */
public class StateCredential extends Credential {

	private final double state;

	public StateCredential(double state) {
		super(null, null);
		this.state = state;
	}

	public double getState() {
		return state;
	}
}
