package net.milenix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs timed animations on the Swing event thread. One timer drives all running animations, each
 * told about every frame through its Control.
 */
public class Animator {
	private static final int FRAME_MILLIS = 15;
	private static Animator instance;
	private final List<Control> running = new ArrayList<>();
	private final Timer timer = new Timer(FRAME_MILLIS, e -> tick());

	public static synchronized Animator getInstance() {
		if (instance == null) {
			instance = new Animator();
		}
		return instance;
	}

	/**
	 * Starts an animation of the given duration per cycle. frame is called on the event thread for
	 * every frame, the last time with the time at its end.
	 */
	public Control playFor(int millis, Consumer<Control> frame) {
		Control control = new Control(millis, frame);
		SwingUtilities.invokeLater(() -> {
			if (!control.aborted) {
				running.add(control);
				timer.start();
			}
		});
		return control;
	}

	private void tick() {
		long now = System.currentTimeMillis();
		for (Control c : new ArrayList<>(running)) {
			if (c.aborted) {
				running.remove(c);
				continue;
			}
			if (c.start == 0) {
				c.start = now;
			}
			long elapsed = now - c.start;
			boolean done = elapsed >= (long) c.duration * c.cycleCount;
			c.time = done ? (long) c.duration * c.cycleCount : elapsed;
			c.frame.accept(c);
			if (done || c.aborted) {
				running.remove(c);
				if (done && !c.aborted && c.onDone != null) {
					c.onDone.run();
				}
			}
		}
		if (running.isEmpty()) {
			timer.stop();
		}
	}

	/**
	 * A running animation.
	 */
	public static class Control {
		private final int duration;
		private final Consumer<Control> frame;
		private int cycleCount = 1;
		private boolean autoReverse;
		private Runnable onDone;
		private volatile boolean aborted;
		private long start;
		private long time;

		private Control(int duration, Consumer<Control> frame) {
			this.duration = Math.max(1, duration);
			this.frame = frame;
		}

		/**
		 * How many times the animation runs, 1 by default.
		 */
		public Control setCycleCount(int cycleCount) {
			this.cycleCount = Math.max(1, cycleCount);
			return this;
		}

		/**
		 * Whether every second cycle runs backwards, from 1 to 0.
		 */
		public Control setAutoReverse(boolean autoReverse) {
			this.autoReverse = autoReverse;
			return this;
		}

		/**
		 * Runs r on the event thread when the animation has run to its end; not after abort().
		 */
		public Control onDone(Runnable r) {
			this.onDone = r;
			return this;
		}

		/**
		 * Stops the animation; no more frames are played.
		 */
		public void abort() {
			aborted = true;
		}

		public boolean isAborted() {
			return aborted;
		}

		/**
		 * The position within the current cycle, from 0 at its start to 1 at its end.
		 */
		public float getCurrentTimeNormalized() {
			long cycle = Math.min(time / duration, cycleCount - 1);
			float t = Math.min(1f, (time - cycle * duration) / (float) duration);
			return autoReverse && cycle % 2 == 1 ? 1f - t : t;
		}
	}
}
