/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt.event;

import javax.swing.JComponent;

/**
 * Attaches trackpad gesture listeners to components.
 */
public final class GestureUtilities {

	private GestureUtilities() {
	}

	public static void addGestureListenerTo(JComponent component, GestureListener listener) {
		throw new UnsupportedOperationException("Trackpad gestures need macOS");
	}
}
