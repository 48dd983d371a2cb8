/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt.event;

/**
 * Told about pinches on the trackpad.
 */
public interface MagnificationListener extends GestureListener {

	void magnify(MagnificationEvent event);
}
