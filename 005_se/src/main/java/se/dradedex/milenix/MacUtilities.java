/*
 * Turns macOS full-screen support on or off for individual windows and tracks each window's
 * full-screen state through listener callbacks kept in two static maps. On a Mac, isFullScreen and
 * toggleFullScreen throw IllegalStateException unless enableFullScreen(window, true) has been
 * called first; off a Mac, those three methods return at once. requestUserAttention and
 * isMacOsDarkMode do not check the platform; the latter asks the system setting through a shell
 * command.
 */
package se.dradedex.milenix;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenAdapter;
import com.apple.eawt.FullScreenListener;
import com.apple.eawt.FullScreenUtilities;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.Platform;

public class MacUtilities {

  /**
   * Holds the listener registered for each window; assertEnabled uses an entry here as the sign
   * that support is on, and enableFullScreen(window, false) takes it back out to unregister it.
   */
  private static final Map<Window, Object> listeners = new HashMap<>();

  /**
   * Last state reported by the enter and exit callbacks; a window with no entry counts as not full
   * screen.
   */
  private static final Map<Window, Boolean> stateMap = new HashMap<>();

  public static void enableFullScreen(Window window, boolean enable) {
    if (!Platform.isMac()) return;
    FullScreenUtilities.setWindowCanFullScreen(window, enable);
    if (enable) {
      FullScreenListener listener = new FullScreenAdapter() {

        @Override
        public void windowExitedFullScreen(AppEvent.FullScreenEvent fse) {
          stateMap.put(fse.getWindow(), false);
        }

        @Override
        public void windowEnteredFullScreen(AppEvent.FullScreenEvent fse) {
          stateMap.put(fse.getWindow(), true);
        }
      };
      listeners.put(window, listener);
      FullScreenUtilities.addFullScreenListenerTo(window, listener);
    } else {
      // The cast is needed because the map stores values as Object.
      FullScreenListener listener = (FullScreenListener)listeners.remove(window);
      if (listener != null) {
        FullScreenUtilities.removeFullScreenListenerFrom(window, listener);
      }
      stateMap.remove(window);
    }
  }

  private static void assertEnabled(Window window) {
    if (listeners.get(window) == null) {
      throw new IllegalStateException("Fullscreen support not enabled for window");
    }
  }

  public static boolean isFullScreen(Window window) {
    if (!Platform.isMac()) return false;
    assertEnabled(window);
    return stateMap.getOrDefault(window, false);
  }

  public static void toggleFullScreen(Window window) {
    if (!Platform.isMac()) return;
    assertEnabled(window);
    Application.getApplication().requestToggleFullScreen(window);
  }

  public static void requestUserAttention(boolean b) {
    Application application = Application.getApplication();
    application.requestUserAttention(b);
  }

  /**
   * Reports dark mode only when some output line of "defaults read -g AppleInterfaceStyle" is
   * exactly "Dark" and the command exits with 0; an I/O failure or interruption gives false.
   */
  public static final boolean isMacOsDarkMode() {
    try {
      boolean isDarkMode = false;
      Runtime runtime = Runtime.getRuntime();
      Process process = runtime.exec("defaults read -g AppleInterfaceStyle");
      InputStreamReader isr = new InputStreamReader(process.getInputStream());
      try (BufferedReader rdr = new BufferedReader(isr);
          InputStream err = process.getErrorStream()) {
        String line;
        while ((line = rdr.readLine()) != null) {
          if (line.equals("Dark")) {
            isDarkMode = true;
          }
        }
      }
      // Waits for exit after the output has been read to its end.
      int rc = process.waitFor();
      return ((0 == rc) && isDarkMode);
    } catch (IOException | InterruptedException e) {
      return false;
    }
  }
}
