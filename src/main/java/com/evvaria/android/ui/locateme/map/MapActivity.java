/*
 * Shows one or more points on a map. onCreate builds a MapView in code, adds it to the layout and
 * calls updateMap. updateMap reads MapItem and Intent arrays from the launching intent's extras,
 * picks a center and zoom, and adds one overlay item per point to a MapOverlayLayer. With exactly
 * two points the map centers on their midpoint and zooms out according to their distance;
 * otherwise it centers on the first point at the capped maximum zoom. The statistics preference
 * read in onCreate decides whether onStart and onStop open and close an analytics session.
 */
package com.evvaria.android.ui.locateme.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.core.MapsUtils;

/**
 * Map activity.
 * 
 */
public class MapActivity extends com.google.android.maps.MapActivity {

	private MapView mapView;
	/**
	 * Resource id of the layer's default pin. Items whose marker equals it, or is -1, keep that
	 * default instead of loading a drawable of their own.
	 */
	private static final int DEFAULT_MARKER = R.drawable.map_pin_red;
	private MapItem[] items;
	private SharedPreferences sharedPreferences;
	private boolean sendStatistics;
	private int zoom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		String title = getIntent().getStringExtra(
				ShowMapActivity.INTENT_EXTRAS_KEY_HEADER_TITLE);
		setTitle(title);

		String apiKey = Configuration.getGoogleMapsApiKeyProd();
		// mapView must be assigned before updateMap runs, because updateMap reads its maximum zoom
		// and adds overlays to it.
		mapView = new MapView(this, apiKey);
		mapView.setClickable(true);

		final ViewGroup mapActivityLayout = (ViewGroup) findViewById(R.id.map_activity_layout);
		mapActivityLayout.addView(mapView);
		updateMap();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once at creation, so a change to the preference only affects onStart and onStop
		// after the activity is created again.
		sendStatistics = sharedPreferences.getBoolean("send_statistics", false);

		FlurryAgent.logEvent("Show on map clicked");
	}

	public void updateMap() {
		Bundle extras = getIntent().getExtras();
		// Both the item array and the intent array must be in the extras, and there must be at
		// least one item, because their lengths and items[0] are read without checks.
		if (extras != null) {
			Parcelable[] itemsParcelable = extras
					.getParcelableArray(ShowMapActivity.INTENT_EXTRAS_KEY_ITEMS);
			int length = itemsParcelable.length;
			items = new MapItem[length];
			for (int i = 0; i < length; i++) {
				items[i] = (MapItem) itemsParcelable[i];
			}

			Parcelable[] intentsParcelable = extras
					.getParcelableArray(ShowMapActivity.INTENT_EXTRAS_KEY_ITEMS_INTENTS);

			int intentsLength = intentsParcelable.length;
			Intent[] intents = new Intent[intentsLength];
			for (int i = 0; i < intentsLength; i++) {
				intents[i] = (Intent) intentsParcelable[i];
			}
			int maxZoom = mapView.getMaxZoomLevel();
			// Caps the zoom at 19. With one item, or more than two, this capped value is used
			// directly as the zoom.
			if (maxZoom > 19) {
				maxZoom = 19;
			}
			zoom = maxZoom;
			MapItem firstItem = items[0];
			GeoPoint center = firstItem.getGeoPoint();
			// Only exactly two items get a fitted view. With three or more, the extra items are
			// drawn but play no part in centering or zoom.
			if (length == 2) {
				double firstLatitude = firstItem.getLatitude();
				double firstLongitude = firstItem.getLongitude();
				MapItem secondItem = items[1];
				double secondLatitude = secondItem.getLatitude();
				double secondLongitude = secondItem.getLongitude();

				double[] midpoint = LocationUtils.midPoint(firstLatitude,
						firstLongitude, secondLatitude, secondLongitude);
				double midpointLatitude = midpoint[0];
				double midpointLongitude = midpoint[1];

				center = MapsUtils.convertToGeoPoint(midpointLatitude,
						midpointLongitude);

				float[] distanceResults = new float[1];
				Location.distanceBetween(firstLatitude, firstLongitude,
						secondLatitude, secondLongitude, distanceResults);

				// Truncates the distance in metres, so 639.9 becomes 639 and still falls in the
				// under-640 band of calculateZoom.
				int distance = (int) distanceResults[0];
				zoom = calculateZoom(distance, maxZoom);

			}
			MapsUtils.prepareMap(mapView, center, zoom, true);

			MapOverlayLayer overlayLayer = new MapOverlayLayer(this, mapView,
					getResources().getDrawable(DEFAULT_MARKER));
			for (int i = 0; i < length; i++) {

				MapItem mapItem = items[i];
				Intent mapItemIntent = null;
				// Items past the end of the intent array get a null intent, so their popup shows
				// no arrow and clicking it starts nothing.
				if (intents != null && i < intentsLength) {
					mapItemIntent = intents[i];
				}

				MapOverlayItem overlayItem = new MapOverlayItem(
						mapItem.getGeoPoint(), mapItem.getName(),
						mapItem.getDescription(), mapItemIntent);

				int mapItemMarkerResId = mapItem.getMarker();
				if (mapItemMarkerResId != DEFAULT_MARKER
						&& mapItemMarkerResId != -1) {
					Drawable marker = getResources().getDrawable(
							mapItemMarkerResId);
					overlayItem.setMarker(marker);
				}
				overlayLayer.addOverlay(overlayItem);
			}

			mapView.getOverlays().add(overlayLayer);
			mapView.invalidate();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Steps down from maxZoom by distance band. For example, with maxZoom 19, 500 m gives 17 and
	 * 5000 m gives 14. The floor of 1 only matters when maxZoom is 5 or less.
	 */
	private int calculateZoom(int distance, int maxZoom) {
		int zoom;
		if (distance < 150) {
			zoom = maxZoom;
		} else if (distance < 300) {
			zoom = maxZoom - 1;
		} else if (distance < 640) {
			zoom = maxZoom - 2;
		} else if (distance < 1000) {
			zoom = maxZoom - 3;
		} else if (distance < 2200) {
			zoom = maxZoom - 4;
		} else {
			zoom = maxZoom - 5;
		}
		if (zoom < 1) {
			zoom = 1;
		}
		return zoom;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A session starts only when a key is configured, while onStop ends one whenever
		// statistics are on.
		if (sendStatistics) {
			String flurryApplicationKey = Configuration
					.getFlurryApplicationKey();
			if (flurryApplicationKey != null) {
				FlurryAgent.onStartSession(this, flurryApplicationKey);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sendStatistics) {
			FlurryAgent.onEndSession(this);
		}
	}

}
