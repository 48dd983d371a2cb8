package se.dradedex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version like "26.1.2" that compares part by part. Numeric parts compare as numbers, so
 * "1.10" is newer than "1.9"; other parts compare as text, and a missing part counts as 0.
 */
public class VersionNumber implements Comparable<VersionNumber> {
	private final String version;
	private final List<String> parts = new ArrayList<>();

	public VersionNumber(String version) {
		this.version = version.trim();
		// Digit runs and letter runs become separate parts, so "2.5b1" gives 2, 5, b, 1.
		for (String p : this.version.split("[.\\-_ ]+|(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)")) {
			if (!p.isEmpty()) {
				parts.add(p);
			}
		}
	}

	@Override
	public int compareTo(VersionNumber other) {
		int n = Math.max(parts.size(), other.parts.size());
		for (int i = 0; i < n; i++) {
			String a = i < parts.size() ? parts.get(i) : "0";
			String b = i < other.parts.size() ? other.parts.get(i) : "0";
			int c;
			if (isNumber(a) && isNumber(b)) {
				c = Long.compare(Long.parseLong(a), Long.parseLong(b));
			} else if (isNumber(a) != isNumber(b)) {
				// A release number is newer than a text part, so "1.0" is newer than "1.0beta"
				c = isNumber(a) ? 1 : -1;
			} else {
				c = a.compareToIgnoreCase(b);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static boolean isNumber(String s) {
		return s.chars().allMatch(Character::isDigit) && s.length() < 19;
	}

	@Override
	public String toString() {
		return version;
	}
}
