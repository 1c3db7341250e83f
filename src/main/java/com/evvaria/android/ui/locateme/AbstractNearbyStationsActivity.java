/*
 * Base screen for a list of nearby stations. Tapping a row turns the NearbyStationListItem at that
 * position into an Intent and opens DeparturesActivity. The static helpers convert an item into a
 * MapItem: they convert its coordinates, add a red pin and attach a departures intent, then open
 * ShowMapActivity with one or two such items. Subclasses must implement getSecondMapItem.
 */
package com.evvaria.android.ui.locateme;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.R;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.model.NearbyStationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.locateme.map.MapItem;
import com.evvaria.android.ui.locateme.map.ShowMapActivity;
import com.evvaria.android.ui.stations.AbstractScheduleActivity;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;

/**
 * Shows a list of stations that are geographically close to the current
 * location.
 * 
 */
public abstract class AbstractNearbyStationsActivity extends
		AbstractScheduleActivity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "NearbyStationsActivity";

	protected ListAdapter listAdapter;

	/**
	 * Sent to DeparturesActivity as departuresFromTimestamp. It stays 0 unless a subclass sets it.
	 */
	protected long fromTimestamp = 0;

	@Override
	public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
		// Every row in the list must be a NearbyStationListItem, or this cast throws.
		final NearbyStationListItem nearbyStationItem = (NearbyStationListItem) l
				.getItemAtPosition(position);

		int stationId = nearbyStationItem.getId();
		String stationReferenceId = nearbyStationItem.getReferenceId();
		String stationName = nearbyStationItem.getTitle();
		String stationCity = nearbyStationItem.getSubtitle();
		int nearbyStationRadius = nearbyStationItem.getNearbyStationRadius();
		boolean stationHasCompleteSchedule = nearbyStationItem.hasCompleteSchedule();

		// The item's schedule must be a non-null Schedule, because its URL is read below.
		Schedule schedule = (Schedule) nearbyStationItem.getSchedule();

		// These extras overlap with getDepartureActivityIntent. This path also sends
		// stationReferenceId and departuresFromTimestamp, which that helper leaves out.
		final Intent intent = new Intent(this, DeparturesActivity.class);
		// The single schedule URL is wrapped in a one-element ArrayList, so the receiver always
		// gets a list of schedules.
		intent.putExtra("evvaria.schedules",
				Lists.newArrayList(new String[] { schedule.getUrl() }));
		intent.putExtra("evvaria.stationId", stationId);
		intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
		intent.putExtra("evvaria.stationName", stationName);
		intent.putExtra("evvaria.stationCity", stationCity);
		intent.putExtra("evvaria.departuresFromTimestamp", fromTimestamp);
		intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
		intent.putExtra("evvaria.stationHasCompleteSchedule",
				stationHasCompleteSchedule);
		// The start number comes from this activity's own launch intent and is forwarded
		// unchanged. It defaults to 0 when absent.
		intent.putExtra("evvaria.departuresStartNumber", getIntent().getIntExtra(
				"evvaria.departuresStartNumber", 0));
		startActivity(intent);
	}

	public static void showMapForItem(Activity activity, MapItem locateMeMapItem, MapItem secondMapItem) {
		final MapItem[] mapItems;
		final Intent[] mapIntents;
		// With no second item, both arrays hold one element. Otherwise each holds two, in the same
		// order, so mapIntents[i] belongs to mapItems[i].
		if (secondMapItem != null) {
			mapItems = new MapItem[] { locateMeMapItem, secondMapItem };
			mapIntents = new Intent[] { locateMeMapItem.getIntent(),
					secondMapItem.getIntent() };
		} else {
			mapItems = new MapItem[] { locateMeMapItem };
			mapIntents = new Intent[] { locateMeMapItem.getIntent() };
		}

		try {
			final Intent showMapIntent = new Intent(activity, ShowMapActivity.class);
			showMapIntent.putExtra("evvaria.mapHeaderTitle",
					locateMeMapItem.getName());
			showMapIntent.putExtra("evvaria.mapItems", mapItems);
			showMapIntent.putExtra("evvaria.mapItemsIntents", mapIntents);
			activity.startActivity(showMapIntent);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Google Maps APIS are not installed");
		}

		// This event is logged even when starting the map failed above.
		FlurryAgent.logEvent("Show on map");
	}

	/**
	 * Abstract hook that every subclass implements to supply a MapItem. Nothing in this class
	 * calls it.
	 */
	protected abstract MapItem getSecondMapItem();

	public static MapItem getMapItem(Activity activity, NearbyStationListItem item) {
		final int stationId = item.getId();
		final String stationName = item.getTitle();
		final String stationCity = item.getSubtitle();
		final int stationRadius = item.getNearbyStationRadius();
		final boolean stationHasCompleteSchedule = item.hasCompleteSchedule();
		final double northing = item.getNorthing();
		final double easting = item.getEasting();
		// Transform ch1903 coordinates to wgs84 coordinates suitable for
		// Google Maps API
		final double latLngArray[] = LocationUtils.ch1903ToWgs84(northing, easting);
		// Index 0 of the converted pair is used as latitude and index 1 as longitude.
		final double latitude = latLngArray[0];
		final double longitude = latLngArray[1];

		final Schedule schedule = (Schedule) item.getSchedule();
		// Tapping this station's pin on the map can launch this intent. It carries no reference id
		// and no departure timestamp.
		final Intent stationIntent = getDepartureActivityIntent(activity, schedule, stationId,
				stationName, stationCity, stationRadius, stationHasCompleteSchedule);
		return new MapItem(stationName, stationCity,
				latitude, longitude, R.drawable.map_pin_red, stationIntent);
	}

	/**
	 * Construct a Intent to launch the departure activity for the station
	 * defined by the given parameters.
	 */
	protected static Intent getDepartureActivityIntent(Activity activity, Schedule schedule,
			int stationId, String stationName, String stationCity, int nearbyStationRadius,
			boolean stationHasCompleteSchedule) {
		// departuresStartNumber is read from the given activity's intent, so the map path forwards
		// the same start number as a row tap.
		final Intent intent = new Intent(activity, DeparturesActivity.class);
		intent.putExtra("evvaria.schedules",
				Lists.newArrayList(new String[] { schedule.getUrl() }));
		intent.putExtra("evvaria.stationId", stationId);
		intent.putExtra("evvaria.stationName", stationName);
		intent.putExtra("evvaria.stationCity", stationCity);
		intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
		intent.putExtra("evvaria.stationHasCompleteSchedule",
				stationHasCompleteSchedule);
		intent.putExtra("evvaria.departuresStartNumber", activity.getIntent().getIntExtra(
				"evvaria.departuresStartNumber", 0));
		return intent;
	}
}
