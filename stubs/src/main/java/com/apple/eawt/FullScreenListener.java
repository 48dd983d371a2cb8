/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt;

import java.util.EventListener;

/**
 * Told when a window has entered or left full screen.
 */
public interface FullScreenListener extends EventListener {

	void windowEnteredFullScreen(AppEvent.FullScreenEvent event);

	void windowExitedFullScreen(AppEvent.FullScreenEvent event);
}
