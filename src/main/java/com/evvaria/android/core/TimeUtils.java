package com.evvaria.android.core;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local time of day. Schedule and real-time times are seconds since local midnight; local time is
 * the UTC time shifted by one time zone offset, loaded by loadTimeZoneOffset, so that day starts,
 * day numbers and times of day always agree with each other.
 */
public final class TimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	private static long timeZoneOffset;
	private static boolean hourFormat24 = true;

	static {
		loadTimeZoneOffset();
	}

	private TimeUtils() {
	}

	/**
	 * Takes the current offset of the device's time zone.
	 */
	public static void loadTimeZoneOffset() {
		timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/**
	 * Takes the 12/24-hour setting of the device.
	 */
	public static void loadTimeFormat(Context context) {
		hourFormat24 = DateFormat.is24HourFormat(context);
	}

	public static boolean is24hourFormat() {
		return hourFormat24;
	}

	/**
	 * The timestamp of the local midnight that starts the day of the given timestamp.
	 */
	public static long onlyDate(long timestamp) {
		return timestamp - Math.floorMod(timestamp + timeZoneOffset, DAY);
	}

	public static long getTimeWithoutSeconds(long timestamp) {
		return timestamp - Math.floorMod(timestamp, MINUTE);
	}

	public static int getSecondsSinceMidnightFromTimestamp(long timestamp) {
		return (int) ((timestamp - onlyDate(timestamp)) / 1000);
	}

	public static int getHour(long timestamp) {
		return getSecondsSinceMidnightFromTimestamp(timestamp) / 3600;
	}

	public static int getCurrentTimeInSecondsSinceMidnight() {
		return getSecondsSinceMidnightFromTimestamp(System.currentTimeMillis());
	}

	/**
	 * The timestamp of a time of today; seconds past 86400 fall on the next day.
	 */
	public static long getTimestampFromSecondsSinceMidnight(int secondsSinceMidnight) {
		return onlyDate(System.currentTimeMillis()) + secondsSinceMidnight * 1000L;
	}

	/**
	 * Seconds until the next full minute, 0 at the start of a minute.
	 */
	public static int getSecondsTillNextMinute() {
		int second = (int) (Math.floorMod(System.currentTimeMillis(), MINUTE) / 1000);
		return (60 - second) % 60;
	}

	/**
	 * Relative: the whole minutes from now, e.g. "5'", 0 for a time already past. Absolute: the
	 * time of day, "08:05" or, in 12-hour format, "8:05 AM".
	 */
	public static String formatTime(int secondsSinceMidnight, boolean relative) {
		if (relative) {
			int minutes = (secondsSinceMidnight - getCurrentTimeInSecondsSinceMidnight()) / 60;
			return Math.max(minutes, 0) + "'";
		}
		int minuteOfDay = (secondsSinceMidnight / 60) % (24 * 60);
		int hour = minuteOfDay / 60;
		int minute = minuteOfDay % 60;
		if (hourFormat24) {
			return String.format(Locale.US, "%02d:%02d", hour, minute);
		}
		int hour12 = (hour % 12 == 0) ? 12 : hour % 12;
		return String.format(Locale.US, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
	}

	/**
	 * The date of a timestamp, e.g. "23.03.2017".
	 */
	public static String formatDate(long timestamp) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(timestamp));
	}
}
