package com.evvaria.android.core;

import android.location.Location;

/**
 * Location utility functions.
 */
public final class LocationUtils {

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private LocationUtils() {
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix.
	 *
	 * @param location  The new location that you want to evaluate
	 * @param currentBestLocation  The current location fix, to which you want to compare the new one
	 * @return whether location is better than currentBestLocation
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {

		boolean isBetterLocation;

		// Checked before the new location, so two null locations give true.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetterLocation = true;
		} else if (location == null) {
			isBetterLocation = false;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Beyond two minutes, age alone decides and accuracy is ignored.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				isBetterLocation = true;
			}

			// If the new location is more than two minutes older, it must be worse
			else if (isSignificantlyOlder) {
				isBetterLocation = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					isBetterLocation = true;
				} else if (isNewer && !isLessAccurate) {
					isBetterLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetterLocation = true;
				} else {
					isBetterLocation = false;
				}
			}
		}

		return isBetterLocation;
	}

	/**
	 * Convert wgs lat/lon coordinates to the CH1903 system
	 *
	 * @param latitude
	 * @param longitude
	 * @return CH1903 x and y
	 */
	public static double[] wgs84ToCh1903(double latitude, double longitude) {

		// Degrees are converted to arc seconds, shifted by the projection origin and scaled by
		// 1/10000. x is the north value, from latitude, and y is the east value, from longitude.
		double latitudep = (3600 * latitude - 169028.66) / 10000;
		double latitudep2 = latitudep * latitudep;
		double latitudep3 = latitudep2 * latitudep;
		double longitudep = (3600 * longitude - 26782.5) / 10000;
		double longitudep2 = longitudep * longitudep;
		double longitudep3 = longitudep2 * longitudep;

		double x = 200147.07 +
				308807.95 * latitudep +
				3745.25 * longitudep2 +
				76.63 * latitudep2 -
				194.56 * latitudep * longitudep2 +
				119.79 * latitudep3;

		double y = 600072.37 +
				211455.93 * longitudep -
				10938.51 * latitudep * longitudep -
				0.36 * latitudep2 * longitudep -
				44.54 * longitudep3;

		return new double[]{x, y};
	}

	/**
	 * Convert CH1903 system to wgs.
	 *
	 * @param x
	 * @param y
	 * @return latitude and longitude
	 */
	public static double[] ch1903ToWgs84(double x, double y) {

		// Inverse of the above: the origin offsets 200000 and 600000 are removed and the result is
		// scaled to units of 1000 km.
		double xp = (x - 200000) / 1000000;
		double xp2 = xp * xp;
		double xp3 = xp * xp2;
		double yp = (y - 600000) / 1000000;
		double yp2 = yp * yp;
		double yp3 = yp * yp2;

		double latitude = 16.9023892 +
				3.238272 * xp -
				0.270978 * yp2 -
				0.002528 * xp2 -
				0.0447 * yp2 * xp -
				0.0140 * xp3;

		double longitude = 2.6779094 +
				4.728982 * yp +
				0.791484 * yp * xp +
				0.1306 * yp * xp2 -
				0.0436 * yp3;

		// The results are in units of 10000 arc seconds. 10000 / 3600 = 100 / 36 converts them to
		// degrees.
		latitude = latitude * 100 / 36;
		longitude = longitude * 100 / 36;

		return new double[]{latitude, longitude};
	}

	/**
	 * Return distance between two CH1903 system coordinates.
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return distance
	 */
	public static int calculateDistanceCh1903(double x1, double y1, double x2, double y2) {
		// Plane distance in the coordinate units, truncated to an int.
		double dist = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		return (int) Math.sqrt(dist);
	}

	/**
	 * Return distance between two wgs84 coordinates given
	 *
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @return distance
	 */
	public static int calculateDistanceWgs84(double lon1, double lat1, double lon2, double lat2) {
		// Haversine on a sphere with radius in miles, then × 1609 to get metres, truncated. Note
		// that the arguments take longitude before latitude.
		double earthRadius = 3958.75;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;

		int meterConversion = 1609;

		return (int) new Float(dist * meterConversion).floatValue();
	}

	/**
	 * Get middle point between two locations
	 *
	 * @param latitude1
	 * @param longitude1
	 * @param latitude2
	 * @param longitude2
	 * @return double array with the middle point lat-lng
	 */
	public static double[] midPoint(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLon = Math.toRadians(longitude2 - longitude1);
		double lat1 = Math.toRadians(latitude1);
		double lat2 = Math.toRadians(latitude2);
		double lon1 = Math.toRadians(longitude1);

		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
				Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
		// Returns latitude, then longitude, in degrees. The longitude is not wrapped, so it can
		// fall outside -180..180.
		double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

		return new double[] {Math.toDegrees(lat3), Math.toDegrees(lon3)};
	}


	/**
	 * Checks whether two providers are the same.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
