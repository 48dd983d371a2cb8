package net.milenix.util;

import java.util.logging.Level;

import se.dradedex.milenix.MileNix;

/**
 * Times sections of code. When the "milenix" logger logs FINE, each closed sample prints its
 * label and duration:
 * <pre>
 * try (Profiler.Sample s = Profiler.profile("Reading")) { ... }
 * </pre>
 */
public class Profiler {

	private Profiler() {
	}

	/**
	 * A sample labelled with the calling method.
	 */
	public static Sample profile() {
		if (!MileNix.logger.isLoggable(Level.FINE)) {
			return new Sample(null);
		}
		StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
		return new Sample(caller.getClassName() + "." + caller.getMethodName());
	}

	public static Sample profile(String label) {
		return new Sample(label);
	}

	/**
	 * One timed section, ended by close().
	 */
	public static class Sample implements AutoCloseable {
		private final String label;
		private final long start = System.nanoTime();

		private Sample(String label) {
			this.label = label;
		}

		@Override
		public void close() {
			if (label != null && MileNix.logger.isLoggable(Level.FINE)) {
				MileNix.logger.fine(label + ": " + (System.nanoTime() - start) / 1000000 + " ms");
			}
		}
	}
}
