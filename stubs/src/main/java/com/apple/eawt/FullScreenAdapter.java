/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt;

/**
 * A FullScreenListener that does nothing; subclasses override what they need.
 */
public abstract class FullScreenAdapter implements FullScreenListener {

	@Override
	public void windowEnteredFullScreen(AppEvent.FullScreenEvent event) {
	}

	@Override
	public void windowExitedFullScreen(AppEvent.FullScreenEvent event) {
	}
}
