package se.dradedex.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private Platform() {
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/**
	 * True when the current look and feel paints dark backgrounds.
	 */
	public static boolean isDarkLookAndFeel() {
		return LaF.isDark();
	}
}
