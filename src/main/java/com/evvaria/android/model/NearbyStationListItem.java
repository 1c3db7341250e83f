/*
 * Station row for nearby results that carries a precomputed distance and easting and northing
 * values. Latitude and longitude are passed to StationListItem as NaN, so getLocation yields a NaN
 * point.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;

public class NearbyStationListItem extends StationListItem implements Comparable<NearbyStationListItem> {

	private static final int ROUND_DISTANCE_TO = 25;

	private double easting;
	private double northing;
	private int distance = 0;

	public NearbyStationListItem(final int id, final String name, final String place, final Drawable imageDrawable, int nearbyStationRadius, boolean hasCompleteSchedule, BasicSchedule schedule, double defaultNorthing, double defaultEasting, int distance, String referenceId) {
		super(id, name, place, imageDrawable, null, nearbyStationRadius, hasCompleteSchedule, referenceId, schedule, Double.NaN, Double.NaN);
		// The constructor takes northing before easting, the reverse of the field order here.
		this.easting = defaultEasting;
		this.northing = defaultNorthing;
		this.distance = distance;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public int getDistance() {
		return distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public int compareTo(NearbyStationListItem another) {
		final int anotherDistance = another.getDistance();
		// Sorts by ascending distance, and equal distances compare as 0.
		return anotherDistance == distance ? 0 : distance - anotherDistance;
	}

	public int getDistanceRounded() {
		// Integer division rounds down to a multiple of 25 and then adds 25, so 130 gives 150, 125
		// gives 150 and 0 gives 25.
		return ((distance / ROUND_DISTANCE_TO) * ROUND_DISTANCE_TO) + ROUND_DISTANCE_TO;
	}

}
