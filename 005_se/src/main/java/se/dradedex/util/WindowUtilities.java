package se.dradedex.util;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.prefs.Preferences;

import net.milenix.component.RememberedName;

import se.dradedex.milenix.Config;

/**
 * Remembers where windows were placed. Bounds and screen are kept in the user preferences under the
 * window's @RememberedName, or else its class name.
 */
public class WindowUtilities {
	private static final Preferences prefs = Preferences.userNodeForPackage(WindowUtilities.class).node("windows");

	private WindowUtilities() {
	}

	/**
	 * The configuration of the screen the windows of this class were last on, or null for the
	 * default screen.
	 */
	public static GraphicsConfiguration getLastScreen(Class windowClass) {
		if (windowClass == null || GraphicsEnvironment.isHeadless()) {
			return null;
		}
		String id = prefs.get(keyOf(windowClass) + ".screen", null);
		for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (gd.getIDstring().equals(id)) {
				return gd.getDefaultConfiguration();
			}
		}
		return null;
	}

	/**
	 * Moves and sizes the window as it was saved, if it is remembered and still on a screen.
	 */
	public static void loadBounds(Window window) {
		Rectangle r = getSavedBounds(window);
		if (r != null) {
			window.setBounds(r);
		}
	}

	/**
	 * Saves the window's bounds and screen. Windows of the JDK itself and windows without a size
	 * are not remembered.
	 */
	public static void saveBounds(Window window) {
		String cls = window.getClass().getName();
		if (cls.startsWith("java.") || cls.startsWith("javax.") || cls.startsWith("sun.") || cls.startsWith("com.sun.")
				|| window.getWidth() <= 0 || window.getHeight() <= 0) {
			return;
		}
		String key = keyOf(window.getClass());
		Rectangle r = window.getBounds();
		prefs.put(key + ".bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
		if (window.getGraphicsConfiguration() != null) {
			prefs.put(key + ".screen", window.getGraphicsConfiguration().getDevice().getIDstring());
		}
	}

	/**
	 * The saved bounds of windows like this one, or null when none are saved, the preference to
	 * remember window bounds is off, or the bounds lie on no current screen.
	 */
	public static Rectangle getSavedBounds(Window window) {
		if (!Config.getConfig().isRememberWindowBounds() || GraphicsEnvironment.isHeadless()) {
			return null;
		}
		String s = prefs.get(keyOf(window.getClass()) + ".bounds", null);
		if (s == null) {
			return null;
		}
		try {
			String[] v = s.split(",");
			Rectangle r = new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
			for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				if (getUsableScreenBounds(gd.getDefaultConfiguration()).intersects(r)) {
					return r;
				}
			}
		} catch (RuntimeException ex) {
			// A damaged entry counts as none
		}
		return null;
	}

	/**
	 * Places child inside the top left corner of parent, margin pixels in, kept on the screen.
	 */
	public static void positionChildAtCorner(Window child, Window parent, int margin) {
		Rectangle screen = getUsableScreenBounds(parent.getGraphicsConfiguration());
		int x = Math.min(parent.getX() + margin, screen.x + screen.width - child.getWidth());
		int y = Math.min(parent.getY() + margin, screen.y + screen.height - child.getHeight());
		child.setLocation(Math.max(x, screen.x), Math.max(y, screen.y));
	}

	/**
	 * The bounds of the screen without task bars, docks and menu bars.
	 */
	public static Rectangle getUsableScreenBounds(GraphicsConfiguration gc) {
		if (gc == null) {
			gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}
		Rectangle r = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(r.x + insets.left, r.y + insets.top, r.width - insets.left - insets.right,
				r.height - insets.top - insets.bottom);
	}

	private static String keyOf(Class c) {
		for (Class k = c; k != null; k = k.getSuperclass()) {
			RememberedName rn = (RememberedName) k.getAnnotation(RememberedName.class);
			if (rn != null) {
				return rn.value();
			}
		}
		return c.getName();
	}
}
