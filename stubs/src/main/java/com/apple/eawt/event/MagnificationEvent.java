/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt.event;

/**
 * A pinch on the trackpad.
 */
public class MagnificationEvent extends GestureEvent {

	private final double magnification;

	public MagnificationEvent(double magnification) {
		this.magnification = magnification;
	}

	/** The change of scale, for example 0.1 for 10 % larger. */
	public double getMagnification() {
		return magnification;
	}
}
