/*
 * Immutable geographic point with latitude, longitude and an elevation that defaults to 0.0.
 * Ordering sorts by longitude first, then latitude, then elevation. equals and hashCode both work
 * on all three values by their exact double bit patterns.
 */
package com.evvaria.android.model;

import java.io.Serializable;

public class GeoPoint implements Comparable<GeoPoint>, Serializable {
	
	private final double latitude;
	private final double longitude;
	private final double elevation;
	
	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = 0.0;
	}
	
	public GeoPoint(double latitude, double longitude, double elevation) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
	}

	@Override
	public int compareTo(GeoPoint geoPoint) {
		// Longitude decides first: (47.0, 7.4) against (46.9, 7.5) returns -1 even though its
		// latitude is larger.
		return this.longitude > geoPoint.longitude ? 1 : this.longitude < geoPoint.longitude ? -1 : this.latitude > geoPoint.latitude ? 1 : this.latitude < geoPoint.latitude ? -1 : this.elevation > geoPoint.elevation ? 1 : this.elevation < geoPoint.elevation ? -1 : 0;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (!(object instanceof GeoPoint)) {
			return false;
		} else {
			GeoPoint another = (GeoPoint) object;
			// Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, which
			// matches the doubleToLongBits values that hashCode uses.
			if (Double.compare(another.elevation, elevation) != 0) {
				return false;
			}
			if (Double.compare(another.latitude, latitude) != 0) {
				return false;
			}
			if (Double.compare(another.longitude, longitude) != 0) {
				return false;
			}
			return true;
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		// Each double is folded to an int by XOR of its high and low 32 bits. The parts are then
		// mixed as result = 31 * result + next, in latitude, longitude, elevation order.
		int result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(elevation);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	@Override
	public String toString() {
		return "Location [" + latitude + ", " + longitude + "]";
	}

	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getElevation() {
		return elevation;
	}

}
