/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt;

import java.awt.Window;

/**
 * The application as macOS sees it.
 */
public class Application {

	private static final Application APPLICATION = new Application();

	private Application() {
	}

	public static Application getApplication() {
		return APPLICATION;
	}

	/** Switches the window in or out of macOS full screen. */
	public void requestToggleFullScreen(Window window) {
		throw new UnsupportedOperationException("Full screen windows need macOS");
	}

	/** Bounces the Dock icon; critical keeps it bouncing until the application is active. */
	public void requestUserAttention(boolean critical) {
		throw new UnsupportedOperationException("Requesting attention needs macOS");
	}
}
