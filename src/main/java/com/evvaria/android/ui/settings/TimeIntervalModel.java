/*
 * Holds one notification time window: start and end hour and minute, an all-day flag and a list of
 * Calendar day numbers, where an empty list means every day. It is Serializable so the whole model
 * travels inside intent extras, and its getters and setters are changed in place by the editing
 * screen. getWeekdaysString and toString turn it into localized display text.
 */
package com.evvaria.android.ui.settings;

import android.text.format.DateUtils;

import com.evvaria.android.App;
import com.evvaria.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeIntervalModel implements Serializable {

	private int hourFrom;
	private int hourTo;
	private int minuteFrom;
	private int minuteTo;
	private boolean allDay;
	/**
	 * Holds Calendar day numbers such as 2 for Monday; empty or null reads as every day.
	 */
	private List<Integer> weekdaysList = new ArrayList<Integer>();

	/**
	 * Starts at the current hour with minute 0 and ends one hour later, not all day and with an
	 * empty weekday list.
	 */
	public TimeIntervalModel() {
		hourFrom = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		hourTo = hourFrom + 1;
	}

	public TimeIntervalModel(int hourFrom, int hourTo, int minuteFrom,
			int minuteTo, boolean isAllDay, List<Integer> weekdaysList) {
		this.minuteFrom = minuteFrom;
		this.minuteTo = minuteTo;
		this.hourFrom = hourFrom;
		this.hourTo = hourTo;
		allDay = isAllDay;
		// Keeps the given list itself, so later changes through either reference are seen by both.
		this.weekdaysList = weekdaysList;
	}

	public List<Integer> getWeekdaysList() {
		return weekdaysList;
	}

	public void setWeekdaysList(List<Integer> weekdaysList) {
		this.weekdaysList = weekdaysList;
	}

	public int getHourFrom() {
		return hourFrom;
	}

	public void setHourFrom(int hourFrom) {
		this.hourFrom = hourFrom;
	}

	public int getHourTo() {
		return hourTo;
	}

	public void setHourTo(int hourTo) {
		this.hourTo = hourTo;
	}

	public int getMinuteFrom() {
		return minuteFrom;
	}

	public void setMinuteFrom(int minuteFrom) {
		this.minuteFrom = minuteFrom;
	}

	public int getMinuteTo() {
		return minuteTo;
	}

	public void setMinuteTo(int minuteTo) {
		this.minuteTo = minuteTo;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	/**
	 * Joins short localized day names, for example [2, 4] gives "Mon, Wed" in English.
	 */
	public String getWeekdaysString() {
		StringBuilder sb = new StringBuilder();
		boolean weekdaysListIsEmpty = weekdaysList == null
				|| weekdaysList.isEmpty();
		if (weekdaysListIsEmpty) {
			sb.append(App.getInstance().getString(R.string.everyday));
		} else {
			int size = weekdaysList.size();
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(DateUtils.getDayOfWeekString(weekdaysList.get(i),
						DateUtils.LENGTH_SHORT));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Gives text such as "09:05 - 10:00, Mon, Wed"; an empty weekday list appends nothing.
		if (allDay) {
			sb.append(App.getInstance().getString(R.string.all_day));
		} else {
			sb.append(prependZero(hourFrom)).append(":")
					.append(prependZero(minuteFrom));
			sb.append(" - ");
			sb.append(prependZero(hourTo)).append(":")
					.append(prependZero(minuteTo));
		}
		if (weekdaysList != null && !weekdaysList.isEmpty()) {
			sb.append(", ");
			sb.append(getWeekdaysString());
		}
		return sb.toString();
	}

	private String prependZero(int i) {
		return i < 10 ? "0" + i : String.valueOf(i);
	}

}
