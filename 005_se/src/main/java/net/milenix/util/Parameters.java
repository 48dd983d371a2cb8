package net.milenix.util;

import java.util.ArrayList;

/**
 * A list of command line parameters, e.g. extra encoder options for videos. Its text form is the
 * parameters separated by spaces, with quotes around those holding spaces; the String
 * constructor reads that form back.
 */
public class Parameters extends ArrayList<String> {

	public Parameters() {
	}

	/**
	 * Splits text at spaces outside double quotes: "-crf 23 -vf \"scale=1280:-2\"" gives -crf,
	 * 23, -vf, scale=1280:-2.
	 */
	public Parameters(String text) {
		StringBuilder current = null;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (current == null) {
					current = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (current != null) {
					add(current.toString());
					current = null;
				}
			} else {
				if (current == null) {
					current = new StringBuilder();
				}
				current.append(c);
			}
		}
		if (current != null) {
			add(current.toString());
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String p : this) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(p.isEmpty() || p.chars().anyMatch(Character::isWhitespace) ? '"' + p + '"' : p);
		}
		return sb.toString();
	}
}
