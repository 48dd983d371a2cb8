package se.dradedex.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import se.dradedex.milenix.Msg;

/**
 * Formats byte counts for people.
 */
public class DataSizeFormatter {
	private static final String[] UNITS = { "bytes", "kB", "MB", "GB", "TB" };

	private DataSizeFormatter() {
	}

	/**
	 * E.g. 532 gives "532 bytes", 1536 gives "1.5 kB" and 5000000 gives "4.8 MB" (1 kB = 1024
	 * bytes).
	 */
	public static String formatBytes(long bytes) {
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(bytes) : new DecimalFormat("0.#").format(value)) + " " + UNITS[unit];
	}

	/**
	 * The number with the locale's thousands separators, e.g. "1,234,567".
	 */
	public static String groupByThousands(long n) {
		return NumberFormat.getIntegerInstance().format(n);
	}

	/**
	 * The text of key with x and y formatted as byte sizes, e.g. "1.5 MB of 10 MB".
	 */
	public static String formatXofY(String key, long x, long y) {
		return Msg.get(key, formatBytes(x), formatBytes(y));
	}
}
