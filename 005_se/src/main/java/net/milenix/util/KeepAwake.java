package net.milenix.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import se.dradedex.util.Platform;

/**
 * Prevents the computer from going into system sleep (as opposed to display sleep) while turned on, but does not prevent the screen saver or display
 * sleep from running.
 */
public final class KeepAwake {
	private Process process;
	private CountDownLatch release;

	/**
	 * Determines whether this class is currently preventing sleep.
	 *
	 * @return true if {@link #on()} is in effect
	 */
	public synchronized boolean isOn() {
		// On means a helper process runs (macOS, Linux) or a Windows thread waits on release.
		return process != null || release != null;
	}

	/**
	 * Turns this class on and prevents sleep if supported.
	 * <p>
	 * On macOS and Linux, the effect also ends when the current process dies.
	 * <p>
	 * The caller should ensure that {@link #off()} is called when the {@code KeepAwake} is no longer needed. Calling this method while already on does nothing.
	 */
	public synchronized void on() {
		if (isOn())
			return;

		String pid = String.valueOf(ProcessHandle.current().pid());
		try {
			if (Platform.isMac()) {
				// -i blocks idle system sleep only; -w ends caffeinate when this process exits.
				process = new ProcessBuilder("/usr/bin/caffeinate", "-i", "-w", pid).start();
			} else if (Platform.isWindows()) {
				windowsOn();
			} else {
				// The inhibitor lasts as long as tail runs, and tail --pid exits when this process
				// dies.
				process = new ProcessBuilder("systemd-inhibit", "--what=idle", "--who=mileNix", "--why=Sharing albums", "--mode=block",
						"tail", "--pid=" + pid, "-f", "/dev/null").start();
			}
		} catch (IOException | RuntimeException | UnsatisfiedLinkError ex) {
			System.err.println("Couldn't keep the computer awake: " + ex);
			process = null;
			release = null;
		}
	}

	/**
	 * Turns this class off so sleep functions normally again.
	 */
	public synchronized void off() {
		if (process != null) {
			process.destroy();
			// The process should die quickly, in any case once we're gone
			process = null;
		}

		if (release != null) {
			release.countDown();
			release = null;
		}
	}

	/*
	 * Windows.
	 */

	private interface Kernel32 extends Library {
		Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

		int SetThreadExecutionState(int state);
	}

	/**
	 * SetThreadExecutionState applies to the calling thread. One dedicated thread therefore sets
	 * the state, waits on the latch, then clears it with ES_CONTINUOUS alone.
	 */
	private static final int ES_CONTINUOUS = 0x80000000;
	private static final int ES_SYSTEM_REQUIRED = 1;

	private void windowsOn() {
		Kernel32 kernel = Kernel32.INSTANCE;
		CountDownLatch latch = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			kernel.SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED);
			// On interruption, stop waiting and clear the state
			try {
				latch.await();
			} catch (InterruptedException ex) {
			}
			kernel.SetThreadExecutionState(ES_CONTINUOUS);
		}, "Keep awake");
		// Daemon, so a KeepAwake left on never keeps the JVM running.
		t.setDaemon(true);
		t.start();
		release = latch;
	}
}
