/*
 * Turns feed date text into a Date by trying fixed SimpleDateFormat patterns in order and taking
 * the first that reads the whole string. ISO zone forms are rewritten first, so that the RFC 822
 * style Z pattern can read them.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 ({@code Tue, 10 Jun 2003 04:00:00 GMT}, with or
 * without the weekday or the seconds, a zone name or {@code +hhmm}, a 2- or 4-digit year),
 * ISO 8601, or a bare year.
 */
public final class DateParser {
	private static final String[] PATTERNS = {
		"EEE, d MMM yy HH:mm:ss Z", "d MMM yy HH:mm:ss Z", "EEE, d MMM yy HH:mm Z", "d MMM yy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
	};

	private DateParser() {}

	/** @return null when the text is no date of these forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO 8601 zones "Z" and "+01:00" become the RFC 822 form "+0000" / "+0100".
		String date = text.trim().replaceFirst("Z$", "+0000").replaceFirst("(T.*[+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : PATTERNS) {
			ParsePosition position = new ParsePosition(0);
			// A new formatter is made for each try, since SimpleDateFormat keeps state while
			// parsing. Locale.US makes the English month and weekday names match on any device.
			Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(date, position);
			// Requires the whole text to be consumed. parse by itself stops at the first character
			// it can't read and still returns what it had, so a partial match would otherwise win.
			if (parsed != null && position.getIndex() == date.length()) {
				return parsed;
			}
		}
		return null;
	}
}
