/*
 * Serializes formatting and parsing by locking the format instance, so one instance can be shared
 * between threads. The shorter format(Date) and parse(String) calls inherited from DateFormat go
 * through these two overrides.
 */
package se.dradedex.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that may be shared between threads: formatting and parsing are serialized.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat {

	public SafeSimpleDateFormat() {
	}

	public SafeSimpleDateFormat(String pattern) {
		super(pattern);
	}

	public SafeSimpleDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
	}

	/**
	 * Holds this instance's lock for the whole call, because the shared calendar is changed while
	 * a date is formatted.
	 */
	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return super.format(date, toAppendTo, pos);
	}

	/**
	 * Uses the same lock as format, so a parse and a format never run at once.
	 */
	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		return super.parse(text, pos);
	}
}
