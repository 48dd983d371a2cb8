package se.dradedex.util;

import java.text.DecimalFormat;

import se.dradedex.milenix.Msg;

/**
 * Can measure time either in total since start or since last time it was read. The output string will be normalized into minutes and seconds
 */
public class Stopwatch {
	private long startTime = 0;
	private long nanos = 0;
	private boolean running = false;
	private String label = "";
	private long lastSample = 0;
	private static DecimalFormat threeDec = new DecimalFormat("0.###");

	/**
	 * Constructs a Stopwatch, does not start it
	 */
	public Stopwatch() {
	}

	/**
	 * Constructs a stopwatch with a label, does not start it
	 * @param label Label string to be used by the stopwatch
	 */
	public Stopwatch(String label) {
		this.label = label + ": ";
	}

	/**
	 * Starts the stopwatch if not running
	 * @return This stopwatch
	 */
	public synchronized Stopwatch start() {
		// Starting an already running watch keeps the current interval instead of restarting it.
		if (!isRunning()) {
			startTime = System.nanoTime();
			running = true;
		}
		return this;
	}

	/**
	 * Stops the stopwatch if running
	 * @return This stopwatch
	 */
	public synchronized Stopwatch stop() {
		if (isRunning()) {
			// Completed intervals add up in nanos; a running interval is only added when read.
			nanos += System.nanoTime() - startTime;
			running = false;
		}
		return this;
	}

	/**
	 * Resets the stopwatch to zero, does not change the running state
	 * @return This stopwatch
	 */
	public synchronized Stopwatch reset() {
		// While running, the current interval restarts from now, so the reading drops to zero
		// without stopping.
		startTime = System.nanoTime();
		nanos = 0;
		lastSample = 0;
		return this;
	}

	/**
	 * Returns the measured time in milliseconds
	 * @return The milliseconds on the clock
	 */
	public synchronized long getMillis() {
		if (isRunning()) {
			// Integer division truncates, e.g. 1999999 ns reads as 1 ms.
			return (System.nanoTime() - startTime + nanos) / 1000000;
		} else {
			return nanos / 1000000;
		}
	}

	/**
	 * Returns the measured time in seconds
	 * @return The seconds on the clock, with fractions
	 */
	public double getSecs() {
		return getMillis() / 1000.0;
	}

	private static Stopwatch stopwatch;

	/**
	 * This is a class method that starts its own stopwatch the first time it is called,
	 * and then returns the result in one simple method at millisecond precision.
	 * Useful for quick and dirty timings. States where it is called from for easy
	 * correlation with the source code.
	 */
	public static String trace() {
		if (stopwatch == null) {
			stopwatch = new Stopwatch();
			stopwatch.start();
		}
		StackTraceElement[] elem = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace and 1 is this method, so 2 is the code that called trace.
		StackTraceElement last = elem[2];
		String s = " at " + last.getClassName() + "." + last.getMethodName()
				+ "(" + last.getFileName() + ":" + last.getLineNumber() + ") "
				+ stopwatch ;
		System.out.println(s);
		return s;
	}

	/**
	 * Returns the time in a nice format
	 * @return The stopwatch reading as a string
	 */
	@Override
	public synchronized String toString() {
		float secs = getMillis() / 1000f;
		// The cast applies before dividing, e.g. 125.5 s gives 2 minutes and 5.5 seconds.
		int mins = (int) secs / 60;
		secs -= 60 * mins;

		return label + (mins > 0 ? (mins + "m ") : "") + Msg.get("ui.nSecondsShort", threeDec.format(secs));
	}

	/**
	 * Convenience method to print the time to System.out
	 */
	public void print() {
		System.out.println(this);
	}

	/**
	 * Returns string with the time since last call to printDelta(), formatted
	 * similar to toString(), and prints it to System.out
	 * @param msg A message identifying this instant somehow
	 * @return A string describing the time passed
	 */
	public String printDelta(String msg) {
		long current = getMillis();
		// lastSample starts at 0, so the first delta is the whole time since start.
		long deltaMillis = current - lastSample;
		lastSample = current;
		float secs = deltaMillis / 1000f;
		int mins = (int) secs / 60;
		secs -= 60 * mins;

		String ret = label + msg + ": "
				+ (mins > 0 ? (mins + "m ") : "") + secs + "s";
		System.out.println(ret);
		return ret;
	}

	/**
	 * Returns the running state
	 * @return True if running, false e.g. if stopped or just constructed
	 */
	public synchronized boolean isRunning() {
		return running;
	}
}
