/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt;

import java.awt.Window;
import java.util.EventObject;

/**
 * Events that macOS sends to the application.
 */
public abstract class AppEvent extends EventObject {

	AppEvent(Object source) {
		super(source);
	}

	/**
	 * A window entered or left full screen.
	 */
	public static class FullScreenEvent extends AppEvent {

		public FullScreenEvent(Window window) {
			super(window);
		}

		public Window getWindow() {
			return (Window) getSource();
		}
	}
}
