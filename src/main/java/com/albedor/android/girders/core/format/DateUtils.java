package com.albedor.android.girders.core.format;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util functions to help to parse and format a date.
 *
 */
public final class DateUtils {

	/**
	 * The parser and formatter logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

	/** Constant for time zone CET. */
	public static final TimeZone TIMEZONE_CET = TimeZone.getTimeZone("CET");

	private DateUtils() {
	};

	/**
	 * Parse a date string.
	 *
	 * The date format must not be changed, otherwise weird stuff happens -
	 * never to the thread but to the date... e.g. the month could jump to a
	 * random position in the year or the day to a different month
	 */
	public static Date parseDate(String dateString, byte format) {
		// An unknown format index gives null here. The parse call then throws a
		// NullPointerException, which the catch below turns into the "not found" log message and a
		// null result. A null dateString fails the same way.
		SimpleDateFormat simpleDateFormat = getDateFormat(format);
		Date parsedDate = null;
		try {
			// Parsing stops at the first character the pattern does not match, so trailing text
			// after a valid date is ignored. The format is lenient, so out-of-range fields roll
			// over; for example "2013-13-01" in ISO_8601_DATE becomes January 2014.
			parsedDate = simpleDateFormat.parse(dateString);
		} catch (RuntimeException | ParseException e) {
			logger.error("Error parsing date '" + dateString + "', "
					+ (simpleDateFormat != null ? "probably not in format " + simpleDateFormat.toPattern() : "format with index '" + format + "' not found."));
		}

		return parsedDate;
	}

	/**
	 * Parse a date string with a supplied locale.
	 *
	 * Be aware that using a locale instead of the default one can lead to
	 * unexpected problems regarding the parsing process: - when using a
	 * locale where the 24-hour format is not used, but the local timezone is
	 * using 24-hour format (default Java leniency parsing accepts that). -
	 * For other possible processing problems, see also the class
	 * SimpleDateFormat.
	 *
	 * The date format must not be changed, otherwise weird stuff happens -
	 * never to the thread but to the date... e.g. the month could jump to a
	 * random position in the year or the day to a different month
	 */
	public static Date parseDate(String dateString, byte format, Locale locale) {
		SimpleDateFormat simpleDateFormat = getDateFormat(format);
		Date parsedDate = null;
		if (simpleDateFormat == null) {
			logger.error("format with index '" + format + "' not found.");
		} else {
			// A fresh instance per call carries the same pattern with the caller's locale, leaving
			// the shared thread-local instance untouched. Its time zone is the default one, like
			// the shared instances.
			SimpleDateFormat localeDateFormat = new SimpleDateFormat(simpleDateFormat.toPattern(), locale);
			try {
				parsedDate = localeDateFormat.parse(dateString);
			} catch (RuntimeException | ParseException e) {
				logger.error("Error parsing date '" + dateString + "', probably not in format " + simpleDateFormat.toPattern());
			}
		}

		return parsedDate;
	}

	/**
	 * Format a date.
	 *
	 * The date format must not be changed, otherwise weird stuff happens -
	 * never to the thread but to the date... e.g. the month could jump to a
	 * random position in the year or the day to a different month
	 */
	public static String formatDate(Date date, byte format) {
		SimpleDateFormat simpleDateFormat = getDateFormat(format);
		String formattedDate = null;
		if (simpleDateFormat != null) {
			// A null date is not caught here; the exception from format reaches the caller.
			formattedDate = simpleDateFormat.format(date);
		}
		return formattedDate;
	}

	/**
	 * Format a date using the supplied locale. If no such date format exists
	 * with the given format type, a default date format using the given style
	 * is used and formatted with the locale.
	 *
	 * The date format must not be changed, otherwise weird stuff happens -
	 * never to the thread but to the date... e.g. the month could jump to a
	 * random position in the year or the day to a different month
	 */
	public static String formatDate(Date date, byte format, Locale locale, int style) {
		SimpleDateFormat simpleDateFormat = getDateFormat(format);
		DateFormat dateFormat = null;
		if (simpleDateFormat != null) {
			dateFormat = new SimpleDateFormat(simpleDateFormat.toPattern(), locale);
		} else {
			// Reached only for an unknown format index. style must be one of the DateFormat
			// constants SHORT, MEDIUM, LONG or FULL, otherwise getDateInstance throws
			// IllegalArgumentException.
			dateFormat = DateFormat.getDateInstance(style, locale);
		}
		String formattedDate = null;
		if (dateFormat != null) {
			formattedDate = dateFormat.format(date);
		}
		return formattedDate;
	}

	/**
	 * <i>Private</i> helper method. Return the requested format from the format
	 * index.
	 *
	 * @param format The requested format index.
	 * @return The requested SimpleDateFormat or NULL, if nothing found.
	 */
	private static SimpleDateFormat getDateFormat(byte format) {
		SimpleDateFormat resultDateFormat = null;
		// Each index maps to a thread-local instance, because SimpleDateFormat keeps mutable
		// calendar state and cannot be shared between threads. The instance returned is reused by
		// every later call on the same thread, so callers must not change its pattern, time zone
		// or leniency. The constant values are the only keys matched here and must stay distinct.
		// An unknown index returns null.
		switch (format) {
			case FORMAT_ISO_8601: {
				resultDateFormat = ISO_8601_FORMAT.get();
			}
			break;

			case FORMAT_ISO_8601_DATE: {
				resultDateFormat = ISO_8601_DATE_FORMAT.get();
			}
			break;

			case FORMAT_DISPLAY_DATE_TIME: {
				resultDateFormat = DISPLAY_FORMAT_DATE_TIME.get();
			}
			break;

			case FORMAT_DISPLAY_DATE: {
				resultDateFormat = DISPLAY_FORMAT_DATE.get();
			}
			break;
			case FORMAT_DISPLAY_DATE_TIME_WITH_COMMA_SEPARATION: {
				resultDateFormat = DISPLAY_FORMAT_DATE_TIME_WITH_COMMA_SEPARATION.get();
			}
			break;
			case FORMAT_RSS_DATE_TIME: {
				resultDateFormat = LONG_RSS_TIME_FORMAT.get();
			}
			break;
			case FORMAT_DATE_WITH_TIMEZONE: {
				resultDateFormat = DATE_WITH_TIMEZONE_FORMAT.get();
			}
			break;
			case FORMAT_DATE_TIME_TIMEZONE: {
				resultDateFormat = DATE_TIME_TIMEZONE_FORMAT.get();
			}
			break;
			case FORMAT_DATE_MONTHNAME_DAY_YEAR: {
				resultDateFormat = DATE_MONTHNAME_DAY_YEAR_FORMAT.get();
			}
			break;
			default:
				break;
		}
		return resultDateFormat;
	}

	/**
	 * Parse a date string and return it formatted in another format.
	 *
	 * The date format must not be changed, otherwise weird stuff happens -
	 * never to the thread but to the date... e.g. the month could jump to a
	 * random position in the year or the day to a different month
	 *
	 * @param originalTimeStamp
	 *            The original time stamp as a string.
	 * @param formatIndexFrom
	 *            The index for the parser.
	 * @param formatIndexTo
	 *            The index for the formatter.
	 * @return The new formated string, or an empty string if the original
	 *         string could not be parsed.
	 */
	public static String formatDateString(String originalTimeStamp, byte formatIndexFrom, byte formatIndexTo) {
		// An unparseable input yields the empty string, but an unknown formatIndexTo yields null
		// from formatDate. Example: "2013-02-26T09:35:31" from FORMAT_ISO_8601 to
		// FORMAT_DISPLAY_DATE gives "26.02.2013".
		Date parsedDate = parseDate(originalTimeStamp, formatIndexFrom);
		String resultStr = "";
		if (parsedDate != null) {
			resultStr = formatDate(parsedDate, formatIndexTo);
		}
		return resultStr;
	}

	/**
	 * Format for parsing and formatting ISO 8601 with time (e.g.
	 * 2013-02-26T09:35:31). This format shall be used, when dates within this
	 * format shall be formatted/parsed.
	 */
	private static final ThreadLocal<SimpleDateFormat> ISO_8601_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// Locale.ENGLISH keeps digits and month and day names independent of the device
			// locale. No time zone is set, so strings without an offset are read and written in
			// the default time zone.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		}
	};

	/**
	 * Format for parsing and formatting ISO 8601 without time (e.g.
	 * 2013-02-27).This format shall be used, when dates within this format
	 * shall be formatted/parsed.
	 */
	private static final ThreadLocal<SimpleDateFormat> ISO_8601_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		}
	};

	/**
	 * Format for displaying date and time information.
	 */
	private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE_TIME = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.ENGLISH);
		}
	};

	/**
	 * Format for displaying date information.
	 */
	private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
		}
	};

	/**
	 * Format for displaying date and time information, with comma separated
	 * date and time.
	 */
	private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE_TIME_WITH_COMMA_SEPARATION = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.ENGLISH);
		}
	};

	/**
	 * Format according to the RSS standard.
	 */
	private static final ThreadLocal<SimpleDateFormat> LONG_RSS_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// EEE and MMM need English names, e.g. "Tue, 26 Feb 2013 09:35:31 CET".
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		}
	};

	/**
	 * Format date with timezone, e.g. 2007-08-31-0700.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_WITH_TIMEZONE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// Z reads and writes a numeric offset such as -0700 directly after the day, with no
			// separator.
			return new SimpleDateFormat("yyyy-MM-ddZ", Locale.ENGLISH);
		}
	};

	/**
	 * Format date and time with timezone, e.g. 2017-03-23T23:59:59.999-0000.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_TIME_TIMEZONE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
		}
	};

	/**
	 * Format date with MonthName Day, Year, e.g. March 23, 2017.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_MONTHNAME_DAY_YEAR_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MMMM dd', 'yyyy", Locale.ENGLISH);
		}
	};

	//
	// List of supported format indexes
	//
	public static final byte FORMAT_ISO_8601 = 10;
	public static final byte FORMAT_ISO_8601_DATE = 11;
	public static final byte FORMAT_DISPLAY_DATE_TIME = 40;
	public static final byte FORMAT_DISPLAY_DATE = 41;
	public static final byte FORMAT_DISPLAY_DATE_TIME_WITH_COMMA_SEPARATION = 42;
	public static final byte FORMAT_RSS_DATE_TIME = 43;
	public static final byte FORMAT_DATE_WITH_TIMEZONE = 44;
	public static final byte FORMAT_DATE_TIME_TIMEZONE = 45;
	public static final byte FORMAT_DATE_MONTHNAME_DAY_YEAR = 46;
}
