/*
 * Formats times with Locale.US so digits stay ASCII, and byte counts with the platform's localized
 * size formatter inside a caller-supplied template.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of play positions ("m:ss", or "h:mm:ss" from one hour on) and of download progress.
 */
public final class TimeFormatter {
	private TimeFormatter() {}

	/** A position or length in milliseconds. */
	public static String formatTime(int millis) {
		// Integer division drops the fraction, so 1999 ms shows as 0:01.
		return formatSeconds(millis / 1000);
	}

	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		if (hours > 0) {
			// Example: 3725 seconds gives 1:02:05; 125 seconds falls to the branch below and gives
			// 2:05.
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Fills a template such as "Downloading %1$s of %2$s" with the two sizes. */
	public static String formatByteProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills a template such as "Downloading %1$s" with the size. */
	public static String formatBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/** Progress bars count in kilobytes, so that an int holds any file size. */
	public static int toKilobytes(long bytes) {
		// Truncates, so 1536 bytes count as 1.
		return (int) (bytes / 1024);
	}
}
