package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.text.DecimalFormat;

/**
 * Differs from java.util.Date in that this class only handles time of day without
 * concern of what date it is. Non-zero milliseconds are written as three digits.
 */
public class TimeCode implements Serializable, Comparable<TimeCode>, Jsonable {

	private static DecimalFormat twoDigit   = new DecimalFormat("00"); // For numbers with exactly or max two digits (hours, mins, secs)
	private static DecimalFormat threeDigit = new DecimalFormat("000"); // For numbers with max three digits (millis)

	private int secs;
	private int millis;

	public TimeCode() {
	}

	public TimeCode(int secs) {
		this.secs = secs;
	}

	public TimeCode(int secs, int millis) {
		this.secs = secs;
		this.millis = millis;
	}

	/**
	 * Construct a TimeCode object from a time code string of the format hh:mm:ss.mmm
	 * where the ".mmm" part is milliseconds and may be omitted.
	 */
	public TimeCode(String s) throws IllegalArgumentException {
		if (s == null) {
			throw new IllegalArgumentException("Passing null timecode string");
		}
		char[] chars = s.toCharArray();
		int end;
		for (end = 0; end < chars.length; end++) {
			char c = chars[end];
			if (!Character.isDigit(c) && c != ':' && c != '.' && c != ' ') {
				break;
			}
		}
		s = new String(chars, 0, end).trim();
		String[] parts = s.split(":");
		try {
			// For example "01:02:03.250" gives secs = 3600 + 120 + 3 = 3723 and millis = 250.
			// Millis come through a float, so the fraction is rounded to the nearest millisecond.
			secs = 3600 * Integer.parseInt(parts[0]);
			secs += 60 * Integer.parseInt(parts[1]);
			float secsFloat = Float.parseFloat(parts[2]);
			int secsMillis = Math.round(secsFloat * 1000f);
			secs += secsMillis / 1000;
			millis = secsMillis % 1000;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("Cannot parse timecode string: " + s);
		}
	}

	/**
	 * This is also the JSON form, so the string constructor can parse it back.
	 */
	@Override
	public String toString() {
		return formatAshhmmssMillis(secs, millis);
	}

	/**
	 * Hours are omitted when zero, and minutes are then not padded. For example 3723 s gives "1:02:03"
	 * and 63 s gives "1:03".
	 */
	public String toShortString() {
		int hours = secs / 3600;
		int mins = (secs - hours * 3600) / 60;
		int secs = this.secs - hours * 3600 - mins * 60;
		return (hours > 0 ? hours + ":" + twoDigit.format(mins) : String.valueOf(mins)) + ":" + twoDigit.format(secs);
	}

	public int getSecs() {
		return secs;
	}

	public void setSecs(int secs) {
		this.secs = secs;
	}

	public int getMillis() {
		return millis;
	}

	public void setMillis(int millis) {
		this.millis = millis;
	}

	@Deprecated
	public void setFrames(int frames) {
		this.millis = frames;
	}

	/**
	 * Millis are appended only when non-zero. For example (3723, 0) gives "01:02:03" and (3723, 5)
	 * gives "01:02:03.005".
	 */
	private static String formatAshhmmssMillis(int secsFromStart, int millis) {
		int hours = secsFromStart / 3600;
		int mins = (secsFromStart - hours * 3600) / 60;
		int secs = secsFromStart - hours * 3600 - mins * 60;
		return
			twoDigit.format(hours) + ":" +
			twoDigit.format(mins)  + ":" +
			twoDigit.format(secs) +
			(millis != 0 ? "." + threeDigit.format(millis) : "");
	}

	public long asMillis() {
		return 1000 * secs + millis;
	}

	/**
	 * For example 3723250 ms gives secs 3723 and millis 250.
	 */
	public static TimeCode fromMillis(long millis) {
		int secs = (int) (millis / 1000);
		int fraction = (int) (millis % 1000);
		return new TimeCode(secs, fraction);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TimeCode other = (TimeCode) obj;
		if (this.secs != other.secs) {
			return false;
		}
		if (this.millis != other.millis) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		return hash;
	}

	@Override
	public int compareTo(TimeCode o) {
		return
			(secs * 1000 + millis) -
			(o.secs * 1000 + o.millis);
	}

	@Override
	public String toJson() {
		return Jsoner.serialize(toString());
	}

	@Override
	public void toJson(Writer writable) throws IOException {
		writable.append(toJson());
	}

}
