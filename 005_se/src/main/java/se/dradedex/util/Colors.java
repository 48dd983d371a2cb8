package se.dradedex.util;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

/**
 * Conversion between colors and their HTML/CSS notation.
 */
public class Colors {
	private static final Map<String, Color> NAMED = Map.ofEntries(
			Map.entry("black", Color.BLACK), Map.entry("silver", new Color(0xc0c0c0)),
			Map.entry("gray", new Color(0x808080)), Map.entry("grey", new Color(0x808080)),
			Map.entry("white", Color.WHITE), Map.entry("maroon", new Color(0x800000)),
			Map.entry("red", Color.RED), Map.entry("purple", new Color(0x800080)),
			Map.entry("fuchsia", Color.MAGENTA), Map.entry("green", new Color(0x008000)),
			Map.entry("lime", Color.GREEN), Map.entry("olive", new Color(0x808000)),
			Map.entry("yellow", Color.YELLOW), Map.entry("navy", new Color(0x000080)),
			Map.entry("blue", Color.BLUE), Map.entry("teal", new Color(0x008080)),
			Map.entry("aqua", Color.CYAN), Map.entry("orange", new Color(0xffa500)),
			Map.entry("transparent", new Color(0, 0, 0, 0)));

	private Colors() {
	}

	/**
	 * Parses "#rgb", "#rrggbb", "#rrggbbaa" (alpha last, as in CSS), "rgb(r,g,b)",
	 * "rgba(r,g,b,a)" with a from 0 to 1, or one of the basic HTML color names. A leading "#" may
	 * be left out of the hex forms. Null or blank gives null.
	 *
	 * @throws IllegalArgumentException for text that is no color
	 */
	public static Color getHTMLColor(String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		String c = s.trim().toLowerCase(Locale.ROOT);
		Color named = NAMED.get(c);
		if (named != null) {
			return named;
		}
		try {
			if (c.startsWith("rgb")) {
				String[] v = c.substring(c.indexOf('(') + 1, c.lastIndexOf(')')).split(",");
				int alpha = v.length > 3 ? Math.round(Float.parseFloat(v[3].trim()) * 255) : 255;
				return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), alpha);
			}
			if (c.startsWith("#")) {
				c = c.substring(1);
			}
			if (c.length() == 3) {
				// "#f80" is short for "#ff8800"
				c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
			}
			if (c.length() == 6) {
				return new Color(Integer.parseInt(c, 16));
			}
			if (c.length() == 8) {
				long v = Long.parseLong(c, 16);
				return new Color((int) (v >> 24) & 0xff, (int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff);
			}
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("Not a color: " + s, ex);
		}
		throw new IllegalArgumentException("Not a color: " + s);
	}

	/**
	 * "#rrggbb" for an opaque color, else "#rrggbbaa"; getHTMLColor reads both back.
	 */
	public static String toHTMLColor(Color c) {
		String rgb = String.format("#%06x", c.getRGB() & 0xffffff);
		return c.getAlpha() == 255 ? rgb : rgb + String.format("%02x", c.getAlpha());
	}
}
