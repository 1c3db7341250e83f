/*
 * Converts between Date and String using a fixed set of patterns, each picked by a byte code
 * constant. Both parseDate and formatDate resolve the code through getDateFormat to one of the
 * static SimpleDateFormat instances, so every call with the same code reuses the same formatter
 * object. Only the UTC formatter has its time zone set; the others use the device default zone.
 */
package com.evvaria.android.core;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO date formatter
 * 
 */
public final class IsoDateUtils {
	
	private static final String LOG_TAG = "IsoDateUtils";
	
	// date formats
	public static final byte FORMAT_ISO_8601      = 10;
	/**
	 * These byte values serve only as keys for the switch in getDateFormat; any value not listed
	 * there resolves to no formatter.
	 */
	public static final byte FORMAT_ISO_8601_DATE = 11;
	public static final byte FORMAT_HTTP_RFC_1123 = 30;
	public static final byte FORMAT_HTTP_RFC_1036 = 31;
	public static final byte FORMAT_HTTP_ANSI_C   = 32;
	public static final byte FORMAT_EVVARIA        = 40;   
	public static final byte FORMAT_EVVARIA_RT     = 50;
	public static final byte FORMAT_EVVARIA_RT_WITH_SECONDS   = 51;
	public static final byte FORMAT_EVVARIA_UTC    = 60;   
	public static final byte FORMAT_SBB           = 61;

	private static final SimpleDateFormat ISO_8601_FORMAT      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final SimpleDateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat HTTP_RFC_1123_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	private static final SimpleDateFormat HTTP_RFC_1036_FORMAT = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.ENGLISH);
	private static final SimpleDateFormat HTTP_ANSI_C_FORMAT   = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat EVVARIA_FORMAT        = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
	private static final SimpleDateFormat EVVARIA_FORMAT_RT     = new SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.ENGLISH);
	/**
	 * This has the same pattern as EVVARIA_FORMAT but is a separate instance, reached through its
	 * own code.
	 */
	private static final SimpleDateFormat EVVARIA_FORMAT_RT_WITH_SECONDS     = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
	/**
	 * EVVARIA, EVVARIA_RT_WITH_SECONDS and EVVARIA_UTC share one pattern and differ only in time
	 * zone.
	 */
	private static final SimpleDateFormat EVVARIA_FORMAT_UTC    = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
	/**
	 * Uses the device locale for day names, while the HTTP and EVVARIA formatters are fixed to
	 * English.
	 */
	private static final SimpleDateFormat SBB_FORMAT	       = new SimpleDateFormat("EEE, dd.MM.yyyy", Locale.getDefault());
	
	static {
		// This runs once when the class loads, so every FORMAT_EVVARIA_UTC parse and format reads
		// and writes the wall-clock time in UTC rather than in the device zone.
		EVVARIA_FORMAT_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private IsoDateUtils() {
	}

	/**
	 * Parse date in specified format.
	 * 
	 * @param date
	 * @param format
	 * @return date
	 */
	public static Date parseDate(final String date, final byte format) {

		SimpleDateFormat dateFormat = getDateFormat(format);

		Date result = null;
		// An unknown code leaves dateFormat null here, so parseDate returns null without logging
		// anything.
		if (dateFormat != null) {
			try {
				// A ParseException leaves result null. For example, a value with only hours and
				// minutes after the 'T' parses with FORMAT_EVVARIA_RT but fails with
				// FORMAT_EVVARIA, which also expects seconds.
				result = dateFormat.parse(date);
			}
			catch (ParseException pe) {
				Log.e(LOG_TAG, "Error parsing date '" + date + "', " + (dateFormat != null ? "probably not in format " + dateFormat.toPattern() : "format with index '" + format + "' not found."));
			}
		}
		return result;
	}

	/**
	 * Format a date
	 * 
	 * @param date
	 * @param format
	 * @return string date
	 */
	public static String formatDate(final Date date, final byte format) {

		// The format must be one of the FORMAT_ constants, because unlike parseDate nothing here
		// checks the lookup for null before it is used.
		SimpleDateFormat dateFormat = getDateFormat(format);

		return dateFormat.format(date);
	}
	
	/**
	 * Get date format 
	 * 
	 * @param format
	 * @return date format
	 */
	private static SimpleDateFormat getDateFormat(final byte format) {
		SimpleDateFormat dateFormat = null;
		// Codes with no matching case leave dateFormat null.
		switch (format) {
			case IsoDateUtils.FORMAT_ISO_8601:
				dateFormat = ISO_8601_FORMAT;
				break;
			case IsoDateUtils.FORMAT_ISO_8601_DATE:
				dateFormat = ISO_8601_DATE_FORMAT;
				break;
			case IsoDateUtils.FORMAT_HTTP_RFC_1123:
				dateFormat = HTTP_RFC_1123_FORMAT;
				break;
			case IsoDateUtils.FORMAT_HTTP_RFC_1036:
				dateFormat = HTTP_RFC_1036_FORMAT;
				break;
			case IsoDateUtils.FORMAT_HTTP_ANSI_C:
				dateFormat = HTTP_ANSI_C_FORMAT;
				break;
			case IsoDateUtils.FORMAT_EVVARIA:
				dateFormat = EVVARIA_FORMAT;
				break;
			case IsoDateUtils.FORMAT_EVVARIA_RT:
				dateFormat = EVVARIA_FORMAT_RT;
				break;
			case IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS:
				dateFormat = EVVARIA_FORMAT_RT_WITH_SECONDS;
				break;
			case IsoDateUtils.FORMAT_EVVARIA_UTC:
				dateFormat = EVVARIA_FORMAT_UTC;
				break;
			case IsoDateUtils.FORMAT_SBB:
                dateFormat = SBB_FORMAT;
                break;
		}
		return dateFormat;
	}
}
