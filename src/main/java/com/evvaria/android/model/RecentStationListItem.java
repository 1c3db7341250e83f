/*
 * Station row for recently used stations, with a city string, an expired flag and a list position.
 * The icon description is passed as null and the coordinates as NaN.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;

public class RecentStationListItem extends StationListItem implements Comparable<RecentStationListItem> {

	private boolean expired = false;
	private String stationCity;
	/**
	 * The constructor does not set this, so it stays 0 until setPosition runs; before that, all
	 * items compare as equal.
	 */
	private int position;

	public RecentStationListItem(final int id, final String name, final String place, final Drawable lineIconDrawable, int nearbyStationRadius, boolean hasCompleteSchedule, BasicSchedule schedule, String stationCity, boolean expired, String referenceId) {
		super(id, name, place, lineIconDrawable, null, nearbyStationRadius, hasCompleteSchedule, referenceId, schedule, Double.NaN, Double.NaN);
		this.stationCity = stationCity;
		this.expired = expired;
	}

	public String getStationCity() {
		return stationCity;
	}

	public boolean isExpired() {
		return expired;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(final int position) {
		this.position = position;
	}
	
	@Override
	public int compareTo(RecentStationListItem another) {
		final int anotherPosition = another.getPosition();
		// Sorts by ascending position, so 2 against 5 returns -3.
		return anotherPosition == position ? 0 : position - anotherPosition;
	}
	
}
