package se.dradedex.util;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Shortens s to at most max characters, ending a cut string with "…". Null stays null.
	 */
	public static String limit(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		return s.substring(0, Math.max(0, max - 1)) + "…";
	}

	/**
	 * Splits a comma or semicolon separated list, e.g. keywords "sea, sun;beach", into its trimmed,
	 * non-empty parts in order. Null gives an empty set.
	 */
	public static Set<String> stringToSet(String s) {
		Set<String> set = new LinkedHashSet<>();
		if (s != null) {
			for (String part : s.split("[,;]")) {
				part = part.trim();
				if (!part.isEmpty()) {
					set.add(part);
				}
			}
		}
		return set;
	}

	/**
	 * Joins the set with ", ", the inverse of stringToSet.
	 */
	public static String setToString(Set<String> set) {
		return String.join(", ", set);
	}

	/**
	 * Removes suffix from the end of s if s ends with it.
	 */
	public static String stripSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/**
	 * The UTF-8 bytes of s as lower case hex digits, e.g. "A:b" gives "413a62".
	 */
	public static String toHexString(String s) {
		return toHexString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
