package net.milenix.remotefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An entry of a remote directory listing.
 */
public abstract class RemoteFile {

	protected String name;
	protected long size;
	protected Date creationDate;
	protected Date modificationDate;

	public String getName() {
		return name;
	}

	public long size() {
		return size;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public abstract boolean isFile();

	public abstract boolean isDirectory();

	public abstract boolean isLink();

	/**
	 * Parses a date of an ls style listing: "MMM dd HH:mm" for the last half year, else
	 * "MMM dd yyyy".
	 *
	 * @return the date, or null if it can't be parsed
	 */
	protected Date parseDate(String s) {
		try {
			if (s.indexOf(':') < 0) {
				return new SimpleDateFormat("MMM dd yyyy", Locale.US).parse(s);
			}
			Calendar now = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("MMM dd HH:mm", Locale.US).parse(s));
			c.set(Calendar.YEAR, now.get(Calendar.YEAR));
			// Without a year the date is within the last year, so a future date is last year's
			if (c.after(now)) {
				c.add(Calendar.YEAR, -1);
			}
			return c.getTime();
		} catch (ParseException ex) {
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
