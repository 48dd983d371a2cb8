package se.dradedex.milenix;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Watches the event thread. When it has not answered for a while, a thread dump is written (see
 * MileNix.dumpThreads), once per hang.
 */
public class Watchdog {

	private static Watchdog instance;

	/** How often the event thread is asked, in milliseconds */
	private static final long PERIOD = 5000;

	/** How long the event thread may take to answer before it counts as hanging */
	private static final long TIMEOUT = 30000;

	private Timer timer;

	private volatile boolean pending;

	private volatile long asked;

	private boolean reported;

	private Watchdog() {
	}

	public static synchronized Watchdog getInstance() {
		if (instance == null) {
			instance = new Watchdog();
		}
		return instance;
	}

	/**
	 * Starts watching on a thread of its own and returns at once. Later calls do nothing.
	 */
	public synchronized void run() {
		if (timer != null) {
			return;
		}
		timer = new Timer("Watchdog", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, PERIOD, PERIOD);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void check() {
		if (pending) {
			if (!reported && System.currentTimeMillis() - asked > TIMEOUT) {
				reported = true;
				MileNix.logger.warning("The user interface has not responded for " + TIMEOUT / 1000 + " seconds");
				MileNix.dumpThreads();
			}
			return;
		}
		pending = true;
		reported = false;
		asked = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> pending = false);
	}
}
