/*
 * Keeps a foreground service running while watch notifications are enabled, and checks once a
 * minute whether any stored notification entry is active for the current weekday and time. If one
 * is, it starts a location request on the main thread. When a fix arrives, the request is stopped
 * and stored stations within 500 m are sorted by distance. The next departures at each of them are
 * then fetched from every active schedule. These are converted to the watch model, serialized to
 * JSON and put on the Wearable data layer, named after the nearest station. The API client and the
 * polling loop live from onStartCommand until onDestroy clears the shared serviceStarted flag.
 */
package com.evvaria.android.ui.settings;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.evvaria.android.App;
import com.evvaria.android.DepartureItem;
import com.evvaria.android.Departures;
import com.evvaria.android.DeparturesSerializer;
import com.evvaria.android.R;
import com.evvaria.android.Stations;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.model.GeoPoint;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.service.location.location.LocationService;
import com.evvaria.android.service.location.location.LocationServiceConfig;
import com.evvaria.android.service.location.location.LocationServiceListener;
import com.evvaria.android.ui.home.HomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class WatchNotificationsService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationServiceListener,
		ResultCallback<DataApi.DataItemResult> {
	private static final String LOG_TAG = "WatchNotificationsServ";

	/**
	 * Identifies the ongoing notification passed to startForeground.
	 */
	private static final int NOTIFICATION_ID = 2346083;
	private SharedPreferences sharedPreferences;
	private GoogleApiClient mGoogleApiClient;
	private LocationService locationService;
	/**
	 * Radius in metres, compared with the distance that Location.distanceBetween reports in
	 * metres.
	 */
	private static final int NEARBY_STATION_RADIUS = 500;

	/**
	 * Volatile because the polling thread reads it while onStartCommand and onDestroy write it on
	 * the main thread.
	 */
	private volatile boolean serviceStarted;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once here but connected in onStartCommand and disconnected in onDestroy;
		// publishing checks isConnected before using it.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();


		LocationServiceConfig locationServiceConfig = LocationServiceConfig.getDefault();
		// The service is its own listener, so results come back through receivedLocation and the
		// show*Message callbacks below.
		this.locationService = new LocationService(getApplicationContext(), this, locationServiceConfig);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set before the polling thread starts so its loop runs; onDestroy clears it, and the loop
		// exits once the current sleep returns.
		this.serviceStarted = true;
		mGoogleApiClient.connect();

		App app = App.getInstance();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		boolean isWatchNotificationsEnabled = this.sharedPreferences.getBoolean("enable_watch_notifications", false);
		if (isWatchNotificationsEnabled) {
			showNotification();


			// Each start command with the setting on spawns its own polling thread; every such
			// thread ends when serviceStarted is cleared.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The location service is started on the main thread: location updates and its
					// timeout are delivered on the looper of the thread that starts it, and this
					// thread runs none.
					final Handler mainHandler = new Handler(Looper.getMainLooper());

					while (serviceStarted) {
						List<NotificationListItem> notificationListItems = App.getInstance().getWatchNotificationsStorage().get();
						// While an entry stays active, a start is posted every minute;
						// receivedLocation stops the request again after one fix.
						if (isNotificationEnabledInTimeInterval(notificationListItems)) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									locationService.start();
								}
							});
						}

						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e) {
							// An interrupt only cuts the sleep short; the loop keeps running while
							// serviceStarted is true.
							Log.e(LOG_TAG, "Thread Sleep interrupted", e);
						}
					}
				}
			}).start();
		} else {
			// With the setting off, the service stops itself and no polling thread is created.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@NonNull
	private void showNotification() {
		try {
			Intent notificationIntent = new Intent(this, HomeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.enable_watch_notifications_summary));
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(R.drawable.ic_pref_watch);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_pref_watch));
			builder.setWhen(System.currentTimeMillis());
			builder.setOngoing(true);
			Notification notification = builder.build();
			startForeground(NOTIFICATION_ID, notification);
		} catch (RuntimeException ex) {
			Log.e(LOG_TAG, "Error showing notification");
		}
	}

	/**
	 * True if any entry is active now; a null or empty list gives false. An entry is active on a
	 * matching weekday when it is all day or the current time lies in its range.
	 */
	public static boolean isNotificationEnabledInTimeInterval(List<NotificationListItem> notificationListItems) {
		if(notificationListItems == null || notificationListItems.isEmpty()) return false;

		boolean enabled = false;
		Calendar calendar = Calendar.getInstance();
		for (NotificationListItem item : notificationListItems) {
			TimeIntervalModel timeInterval = item.getTimeInterval();
			// An entry without an interval counts as always active and ends the check at once.
			if (timeInterval == null) return true;
			// Calendar numbers days from 1 for Sunday to 7 for Saturday, so stored weekdays must
			// use the same numbering.
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			boolean dayIsChecked = false;
			List<Integer> activeDays = timeInterval.getWeekdaysList();
			if (activeDays != null && !activeDays.isEmpty()) {
				for (int activeDay : activeDays) {
					if (activeDay == day) {
						dayIsChecked = true;
						break;
					}
				}
			} else {
				//No active days stored - every day is active
				dayIsChecked = true;
			}

			if (dayIsChecked) {
				//Check if it's all day
				boolean isAllDay = timeInterval.isAllDay();
				if (isAllDay) {
					enabled = true;
					break;
				}
				else {
					int hourFrom = timeInterval.getHourFrom();
					int hourTo = timeInterval.getHourTo();
					int minuteFrom = timeInterval.getMinuteFrom();
					int minuteTo = timeInterval.getMinuteTo();
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					// Minutes are compared in the start and the end hour. For example, with 8:45
					// to 9:15 at 8:10, hour 8 lies in 8..9 but 10 is before 45, so the entry is
					// not active. A range whose start hour is after its end hour never matches.
					if (hourFrom <= hour && hour <= hourTo) {
						// Both ends are inclusive: for 8:45 to 9:15 at 9:15, hour equals hourTo
						// and 15 <= 15, so the entry is active.
						if ((hour != hourFrom || minuteFrom <= minute) && (hour != hourTo || minute <= minuteTo)) {
							enabled = true;
							break;
						}
					}
				}
			}
		}
		return  enabled;
	}

	@Override
	public void onDestroy() {
		serviceStarted = false;
		mGoogleApiClient.disconnect();
		// Stops any location request still pending from the polling loop.
		this.locationService.stop();
		super.onDestroy();
	}

	/**
	 * Sends the departures to the watch only while the client is connected; otherwise it logs and
	 * shows a short toast.
	 */
	private void buildWearableOnlyNotification(final Stations stations) {
		// Create a DataMap object and send it to the data layer
		if (mGoogleApiClient.isConnected()) {

			// Data items are keyed by path, so each send replaces the previous item at this fixed
			// path.
			PutDataMapRequest dataMap = PutDataMapRequest.create("/notification_path");

			String stationsJSON = null;
			try {
				// If serialization throws, the stack trace is printed and a null string is put
				// under "stations".
				stationsJSON = DeparturesSerializer.serializeStations(stations);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataMap.getDataMap().putString("stations", stationsJSON);

			//Request to update the data
			final PutDataRequest request = dataMap.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);

			// The outcome is reported only in the log, with the station count on success.
			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(final DataApi.DataItemResult result) {
					boolean dataPutSuccessfully = result.getStatus().isSuccess();
					if(!dataPutSuccessfully) {
						Log.e(LOG_TAG, "buildWatchOnlyNotification(): Failed to set the data, " + "status: " + result.getStatus().getStatusCode());
					}
					else {
						Log.i(LOG_TAG, "Watch notification with " + stations.getStationDepartures().size() + " departures sent");
					}

				};
			});
		} else {
			Log.e(LOG_TAG, "buildWearableOnlyNotification(): no Google API Client connection");
			Toast.makeText(getApplicationContext(), "No connection to watch", Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void onConnected(Bundle bundle) {
		Log.i(LOG_TAG, "onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(LOG_TAG, "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(LOG_TAG, "Failed to connect to Google API Client");
	}

	@Override
	public void receivedLocation(Location location, boolean oldLocation) {
		// Stopped first so each activation yields a single fix.
		this.locationService.stop();
		Log.i(LOG_TAG, "Received location");
		List<NotificationListItem> notificationStations = App.getInstance().getWatchNotificationsStorage().get();
		if(notificationStations == null) {
			Log.i(LOG_TAG, "No stations for watch defined");
		}
		else {
			List<StationWithDistance> stations = new ArrayList<>();

			for(NotificationListItem item : notificationStations) {
				StationListItem station = item.getStation();
				// distanceBetween writes the distance into results[0] and the initial bearing into
				// results[1]; the distance is truncated to whole metres.
				float[] results = new float[2];
				GeoPoint stationLocation = station.getLocation();
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						stationLocation.getLatitude(), stationLocation.getLongitude(), results);
				int distance = (int)results[0];
				// Strictly less than the radius: a station exactly 500 m away is left out.
				if(distance < NEARBY_STATION_RADIUS) {
					StationWithDistance stationWithDistance = new StationWithDistance(station, distance);
					stations.add(stationWithDistance);
				}
			}

			// With no station in range, nothing is sent to the watch.
			if(stations.isEmpty()) return;

			// Sorted by ascending distance, so index 0 is the nearest station.
			Collections.sort(stations);

			Log.i(LOG_TAG, "Found nearby stations:" + stations.size());

			StationWithDistance nearestStation = stations.get(0);
			long date = new Date().getTime();

			List<Schedule> schedules = App.getInstance().getScheduleManager().getActiveSchedules(date);
			if(schedules != null) {
				List<Departures> departuresWatch = new ArrayList<>();
				// Every active schedule is paired with every nearby station, so the list is
				// grouped by schedule and then ordered by distance; a station id of -1 means the
				// station is not in that schedule.
				for(Schedule schedule : schedules) {

					for(StationWithDistance stationWithDistance : stations) {
						StationListItem stationListItem = stationWithDistance.getStation();
						int stationId = App.getInstance().getScheduleDatabaseService().getStationId(schedule,
								stationListItem.getReferenceId());
						if (stationId != -1) {
                            long time = new Date().getTime();
                            DepartureListItem[] departures = App.getInstance().getScheduleDatabaseService().
                                    getDepartures(schedule, stationId, time, 0, 30,
                                            schedule.getFrom(), schedule.getTo());

							String stationName = stationListItem.getDisplayName();
							List<DepartureItem> departureListItems = convertToWatchDepartureModel(departures);
							Departures departuresWatchModel = new Departures(stationName, departureListItems);
							departuresWatch.add(departuresWatchModel);
						}
					}
				}
				if (departuresWatch.size() > 0) {
					// The payload is named after the nearest station but carries departures for
					// all nearby ones.
					Stations stationDepartures = new Stations(nearestStation.getStation().getDisplayName(), departuresWatch);
					buildWearableOnlyNotification(stationDepartures);
				}
				else {
					Log.i(LOG_TAG, "No departures found for station: " + nearestStation);
				}
			}
		}
	}

	/**
	 * Maps each departure to the watch model: line name, hex colors, title and subtitle joined by
	 * a space, and departure time.
	 */
	private List<DepartureItem> convertToWatchDepartureModel(DepartureListItem[] departures) {
		List<DepartureItem> departuresWatch = new ArrayList<>();
		for(DepartureListItem departure : departures) {
			int bgColor = departure.getLineNumberBackground();
			int fgColor = departure.getLineNumberForeground();
			String stationName = departure.getTitle() + " " + departure.getSubtitle();
			DepartureItem departureItem = new DepartureItem(departure.getLineName(),
					getHexColor(bgColor), getHexColor(fgColor), stationName, departure.getDepartureTime());
			departuresWatch.add(departureItem);
		}
		return departuresWatch;
	}

	/**
	 * Drops the alpha channel. For 0xFF0A80FF, red 10, green 128 and blue 255 become "0a", "80"
	 * and "ff", giving "#0a80ff" in lower case.
	 */
	private String getHexColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		return String.format("#%2s%2s%2s", padHexString(Integer.toHexString(red)), padHexString(Integer.toHexString(green)), padHexString(Integer.toHexString(blue)));
	}

	private String padHexString(String hexStr) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(hexStr);
		// A component from 0 to 255 has at most two hex digits, so a single leading zero is
		// enough.
		if (strBuilder.length() < 2) {
			strBuilder.insert(0, '0');
		}

		return strBuilder.toString();
	}

	@Override
	public void showLocationNotFoundMessage() {
		// The request is stopped; the next poll starts a new one if an entry is still active.
		this.locationService.stop();
	}

	@Override
	public void showOutdatedLocationMessage() {

	}

	@Override
	public void showLocationServicesDisabledMessage() {
		this.locationService.stop();
	}

	@Override
	public void onResult(DataApi.DataItemResult dataItemResult) {
		final Status status = dataItemResult.getStatus();
		if (!status.isSuccess()) {
			Log.e(LOG_TAG, "Failed to set the data, " + "status: " + status.getStatusCode());
		}
	}

	/**
	 * Pairs a nearby station with its distance in metres; the natural order is nearest first.
	 */
	private static class StationWithDistance implements Comparable<StationWithDistance>{
		private final StationListItem station;

		private final int distance;


		public StationWithDistance(StationListItem station, int distance) {
			this.station = station;
			this.distance = distance;
		}

		public StationListItem getStation() {
			return station;
		}

		public int getDistance() {
			return distance;
		}

		@Override
		public int compareTo(StationWithDistance stationWithDistance) {
			// The distances are below 500, so this subtraction cannot overflow.
			return distance - stationWithDistance.distance;
		}
	}

}
