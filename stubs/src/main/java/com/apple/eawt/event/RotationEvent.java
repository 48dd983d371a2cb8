/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt.event;

/**
 * A two-finger rotation on the trackpad.
 */
public class RotationEvent extends GestureEvent {

	private final double rotation;

	public RotationEvent(double rotation) {
		this.rotation = rotation;
	}

	/** The rotation in degrees. */
	public double getRotation() {
		return rotation;
	}
}
