package se.dradedex.milenix;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenAdapter;
import com.apple.eawt.FullScreenListener;
import com.apple.eawt.FullScreenUtilities;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.Platform;

/**
 * All state is static and keyed by window. A window stays referenced here until
 * enableFullScreen(window, false) removes it.
 */
class MacFullScreenUtilities {

    /**
     * Maps windows to FullScreenListeners
     */
    private static final Map<Window, Object> listeners = new HashMap<>();

    /**
     * Maps windows to fullscreen state, true if in fullscreen false otherwise
     */
    private static final Map<Window, Boolean> stateMap = new HashMap<>();

    /**
     * Enable or disable fullscreen support for a window. Does nothing on
     * platforms other than Mac.
     *
     * @param window the window to enable full screen mode on.
     */
    public static void enableFullScreen(Window window, boolean enable) {
        if (!Platform.isMac()) {
            return;
        }
        FullScreenUtilities.setWindowCanFullScreen(window, enable);
        if (enable) {
            final FullScreenListener listener = new FullScreenAdapter() {
                @Override
                public void windowExitedFullScreen(final AppEvent.FullScreenEvent fse) {
                    // The state is keyed by the event's window, and only these callbacks change
                    // it.
                    stateMap.put(fse.getWindow(), false);
                }

                @Override
                public void windowEnteredFullScreen(final AppEvent.FullScreenEvent fse) {
                    stateMap.put(fse.getWindow(), true);
                }
            };
            // This entry is what assertEnabled checks, so it must be stored whenever support is
            // turned on.
            listeners.put(window, listener);
            FullScreenUtilities.addFullScreenListenerTo(window, listener);
        } else {
            FullScreenListener listener = (FullScreenListener) listeners.remove(window);
            if (listener != null) {
                FullScreenUtilities.removeFullScreenListenerFrom(window, listener);
            }
            // The state is dropped too, so a later re-enable starts as not fullscreen.
            stateMap.remove(window);
        }
    }

    /**
     * Assert that fullscreen mode is enabled for the given window. Throw an
     * IllegalStateException if not.
     */
    private static void assertEnabled(Window window) {
        if (listeners.get(window) == null) {
            throw new IllegalStateException("Fullscreen support not enabled for window");
        }
    }

    /**
     * Check if the provided window is in fullscreen mode. Will throw
     * IllegalStateException if fullscreen not enabled for window.
     */
    public static boolean isFullScreen(Window window) {
        // Off Mac this returns false before the enabled check, so it never throws there.
        if (!Platform.isMac()) {
            return false;
        }
        assertEnabled(window);
        // With no enter or exit event yet, the window counts as not fullscreen.
        return stateMap.getOrDefault(window, false);
    }

    /**
     * Request the provided window be toggled to or from fullscreen mode. Throws
     * IllegalStateException if fullscreen not enabled for window.
     */
    public static void toggleFullScreen(Window window) {
        if (!Platform.isMac()) {
            return;
        }
        assertEnabled(window);
        // This only asks for the change. isFullScreen reflects it once the listener receives the
        // event.
        Application.getApplication().requestToggleFullScreen(window);
    }

}
