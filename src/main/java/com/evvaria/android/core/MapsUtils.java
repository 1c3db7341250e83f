package com.evvaria.android.core;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

/**
 * Helpers for the Maps v1 map view.
 */
public final class MapsUtils {

	private MapsUtils() {
	}

	/**
	 * Degrees to a map point in micro-degrees, rounded: 47.5 and 7.6 give 47500000 and 7600000.
	 */
	public static GeoPoint convertToGeoPoint(double latitude, double longitude) {
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	/**
	 * Centres the map on the point at the zoom level, with or without the built-in zoom controls.
	 */
	public static void prepareMap(MapView mapView, GeoPoint center, int zoom, boolean builtInZoomControls) {
		mapView.setBuiltInZoomControls(builtInZoomControls);
		MapController controller = mapView.getController();
		controller.setZoom(zoom);
		controller.setCenter(center);
	}
}
