package se.dradedex.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces tokens in a text stream. Where tokens overlap the longest one wins, so "$titleX" is
 * replaced before "$title".
 */
public class Replacer {
	private final Map<String, String> replacements = new HashMap<>();
	private int longest;

	public void add(String token, String value) {
		if (!token.isEmpty()) {
			replacements.put(token, value);
			longest = Math.max(longest, token.length());
		}
	}

	/**
	 * Copies in to out with every token replaced. Neither stream is closed.
	 */
	public void processStreams(Reader in, Writer out) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			text.append(buf, 0, n);
		}
		int i = 0;
		while (i < text.length()) {
			String match = null;
			for (int len = Math.min(longest, text.length() - i); len > 0 && match == null; len--) {
				String candidate = text.substring(i, i + len);
				if (replacements.containsKey(candidate)) {
					match = candidate;
				}
			}
			if (match != null) {
				out.write(replacements.get(match));
				i += match.length();
			} else {
				out.write(text.charAt(i++));
			}
		}
		out.flush();
	}
}
