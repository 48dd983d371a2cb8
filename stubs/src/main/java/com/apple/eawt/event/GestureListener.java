/*
 * Stand-in for the macOS-only Java extension API com.apple.eawt, which no package registry serves
 * and which non-Mac Java runtimes lack. The program reaches it only on a Mac; here the calls that
 * would need macOS throw UnsupportedOperationException.
 */
package com.apple.eawt.event;

import java.util.EventListener;

/**
 * Common type of the trackpad gesture listeners.
 */
public interface GestureListener extends EventListener {
}
