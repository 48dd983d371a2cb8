/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt;

import java.awt.Window;

/**
 * Full screen support of windows.
 */
public final class FullScreenUtilities {

	private FullScreenUtilities() {
	}

	/** Whether the window offers the full screen button. */
	public static void setWindowCanFullScreen(Window window, boolean canFullScreen) {
		throw new UnsupportedOperationException("Full screen windows need macOS");
	}

	public static void addFullScreenListenerTo(Window window, FullScreenListener listener) {
		throw new UnsupportedOperationException("Full screen windows need macOS");
	}

	public static void removeFullScreenListenerFrom(Window window, FullScreenListener listener) {
		throw new UnsupportedOperationException("Full screen windows need macOS");
	}
}
