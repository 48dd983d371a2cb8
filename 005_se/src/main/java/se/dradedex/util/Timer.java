/*
 * Measures wall-clock time in milliseconds, summing every start-to-stop interval and including the
 * current one while running. toString adds the optional label, so 1500 ms with label "copy" gives
 * "copy: 1.5s".
 */
package se.dradedex.util;

public class Timer {

	private long									startTime = 0L;

	private long									millis = 0L;

	private boolean								running = false;
	
	private String								label = "";

	public Timer() {
	}
	
	public Timer(String label) {
		this.label = label + ": ";
	}

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	/**
	 * A stop without a running start leaves the total unchanged.
	 */
	public void stop() {
		if (running) {
			millis += (System.currentTimeMillis() - startTime);
			running = false;
		}
	}
	
	/**
	 * Leaves running as it is, so a running timer keeps counting from the reset moment.
	 */
	public void reset() {
		startTime = System.currentTimeMillis();
		millis = 0L;
	}

	public long getMillis() {
		if (running) {
			return System.currentTimeMillis() - startTime + millis;
		}
		return millis;
	}

	@Override
  public String toString() {
		return label + (getMillis() / 1000F) + "s";
	}

}
