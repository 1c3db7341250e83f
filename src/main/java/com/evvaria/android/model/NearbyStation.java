/*
 * Station row that also keeps a reference point and measures the distance from it to the station's
 * own coordinates.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.evvaria.android.network.model.Schedule;

public class NearbyStation extends StationListItem {

	private GeoPoint referenceLocation;
	
	public NearbyStation(final int id, final String name, final String place, Drawable lineIconDrawable, final String lineIconDescription, int nearbyStationRadius, boolean hasCompleteSchedule, String referenceId, Schedule schedule, double latitude, double longitude, GeoPoint referenceLocation) {
		super(id, name, place, lineIconDrawable, lineIconDescription, nearbyStationRadius, hasCompleteSchedule, referenceId, schedule, latitude, longitude);
		this.referenceLocation = referenceLocation;
	}
	
	public GeoPoint getReferenceLocation() {
		return referenceLocation;
	}
	
	public void setReferenceLocation(GeoPoint referenceLocation) {
		this.referenceLocation = referenceLocation;
	}
	
	/**
	 * Returns Integer.MAX_VALUE when no reference point is set, which is larger than any measured
	 * distance. Otherwise Location.distanceBetween writes the distance in metres into distance[0],
	 * and the int cast truncates it, so 152.9 m becomes 152.
	 */
	public int getDistance() {
		final GeoPoint location = getLocation();
		if (referenceLocation == null || location == null) {
			return Integer.MAX_VALUE;
		}
		final float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), referenceLocation.getLatitude(), referenceLocation.getLongitude(), distance);
		return (int) distance[0];
	}
	
}
