/*
 * Holds the watch notification entries in memory and persists them as JSON in a single file
 * through AndroidFileStorage. get loads the file on first use and caches the result; add changes
 * only the cached list, and save writes it out by deleting and re-creating the file. Each entry
 * stores station name, place, reference id, optional coordinates and an optional time interval
 * with weekday numbers. A missing, empty or unparsable file makes get return an empty list.
 */
package com.evvaria.android.ui.settings;

import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.io.file.AndroidFileStorage;
import com.albedor.android.girders.core.io.file.FileStorageException;
import com.evvaria.android.model.GeoPoint;
import com.evvaria.android.model.StationListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class WatchNotificationsStorage {

		private static final String LOG_TAG = "WatchNotificationsStor";

		private AndroidFileStorage fsFileStorage;

		private static final String FAV_STATIONS_FILEPATH = "notifications.json";

		/**
		 * Cache that stays null until a successful read or the first add.
		 */
		private List<NotificationListItem> notifications;

		public WatchNotificationsStorage() {
			this.fsFileStorage = new AndroidFileStorage();
		}

		public List<NotificationListItem> get() {
			if (this.notifications == null) {
				// When read returns null, the cache stays null, so the next get tries the disk
				// again.
				this.notifications = read();
			}
			// The empty list returned here is new and not cached, so adding to it changes nothing
			// stored; use add instead.
			return this.notifications != null ? this.notifications : new ArrayList<NotificationListItem>();
		}

		public void save() {
			// Does nothing when no entries were loaded or added.
			save(this.notifications);
		}

		/**
		 * Does not load the file first, so call get before add, or a later save will replace the
		 * file with only the added entries.
		 */
		public void add(NotificationListItem item) {
			if (this.notifications == null) {
				this.notifications = new ArrayList<>();
			}
			this.notifications.add(item);
		}

		private void save(List<NotificationListItem> stations) {
			if (stations != null) {
				String serializedStations = null;
				try {
					// If this fails, serializedStations stays null: the old file is still deleted
					// and no new one is written.
					serializedStations = serializeStations(stations);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Error while serializing stations", e);
				}

				//Clear old file if exists
				try {
					if (fsFileStorage.exists(FAV_STATIONS_FILEPATH)) fsFileStorage.delete(FAV_STATIONS_FILEPATH);
				} catch (FileStorageException e) {
					Log.e(LOG_TAG, "Error while checking if stations file exists on disk", e);
				}
				if (!TextUtils.isEmpty(serializedStations)) {
					//Create new file
					try {
						fsFileStorage.store(FAV_STATIONS_FILEPATH, serializedStations.getBytes());
					} catch (FileStorageException e) {
						Log.e(LOG_TAG, "Error while saving stations to disk", e);
					}
				}
				// The saved list becomes the cache that get returns.
				this.notifications = stations;
			}
		}

		private List<NotificationListItem> read() {

			byte[] stationsBytes = null;
			try {
				if (fsFileStorage.exists(FAV_STATIONS_FILEPATH)) {
					stationsBytes = fsFileStorage.read(FAV_STATIONS_FILEPATH);
				}
			} catch (FileStorageException e) {
				Log.e(LOG_TAG, "Error while checking if stations file exists on disk", e);
			}
			String serializedStations = null;
			if (stationsBytes != null) {
				serializedStations = new String(stationsBytes);
			} else {
				Log.w(LOG_TAG, "File was empty on disk");
			}
			if (!TextUtils.isEmpty(serializedStations)) {
				List<NotificationListItem> stations = null;
				try {
					stations = deserializeStations(serializedStations);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Error while deserializing stations file", e);
				}
				// Null when parsing failed, which get treats like a missing file.
				return stations;
			}
			return null;
		}

		/**
		 * Writes {"stations":[...]}, each entry holding name, place, referenceId, optional
		 * latitude, longitude and elevation, and an optional "interval" object, for example
		 * {"hourFrom":8,"hourTo":9,"minuteFrom":45,"minuteTo":15,"allDay":false,"days":[2,3]}.
		 */
		private static String serializeStations(List<NotificationListItem> stations) throws JSONException {
			JSONArray arrStations = new JSONArray();

			for (NotificationListItem stationItem : stations) {
				StationListItem station = stationItem.getStation();
				JSONObject obj = new JSONObject();
				obj.put("name", station.getName());
				obj.put("place", station.getPlace());
				obj.put("referenceId", station.getReferenceId());
				GeoPoint location = station.getLocation();
				// A station without a location has NaN coordinates, which org.json rejects
				if (location != null && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {
					obj.put("latitude", location.getLatitude());
					obj.put("longitude", location.getLongitude());
					obj.put("elevation", location.getElevation());
				}

				TimeIntervalModel interval = stationItem.getTimeInterval();
				if(interval != null) {
                    JSONObject jsonInterval = new JSONObject();
					jsonInterval.put("hourFrom", interval.getHourFrom());
					jsonInterval.put("hourTo", interval.getHourTo());
					jsonInterval.put("minuteFrom", interval.getMinuteFrom());
					jsonInterval.put("minuteTo", interval.getMinuteTo());
					jsonInterval.put("allDay", interval.isAllDay());

					// Days are left out when empty; reading then gives an empty list, which
					// isNotificationEnabledInTimeInterval treats as every day.
					if (interval.getWeekdaysList() != null && !interval.getWeekdaysList().isEmpty()) {

						JSONArray arrDays = new JSONArray();
						for (Integer day : interval.getWeekdaysList()) {
							arrDays.put(day);
						}
						jsonInterval.put("days", arrDays);
					}
					obj.put("interval", jsonInterval);
				}

				arrStations.put(obj);
			}

			JSONObject json = new JSONObject();
			json.put("stations", arrStations);

			return json.toString();
		}

		/**
		 * Expects {"stations":[...]} as written by serializeStations. A missing name, place or
		 * reference id reads as null and missing coordinates as NaN, as they were saved; any
		 * other missing required key throws JSONException, and no entries are returned.
		 */
		private static List<NotificationListItem> deserializeStations(String jsonStr) throws JSONException {
			List<NotificationListItem> stations = new ArrayList<>();
			JSONObject json = new JSONObject(jsonStr);
			JSONArray arr = json.getJSONArray("stations");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				String name = obj.optString("name", null);
				String place = obj.optString("place", null);
				String referenceId = obj.optString("referenceId", null);
				double latitude = obj.optDouble("latitude");
				double longitude = obj.optDouble("longitude");
				double elevation = obj.optDouble("elevation");
				GeoPoint geoPoint = new GeoPoint(latitude, longitude, elevation);
				TimeIntervalModel interval = null;
				if(obj.has("interval")) {
					JSONObject jsonInterval = obj.getJSONObject("interval");
					int hourFrom = jsonInterval.getInt("hourFrom");
					int hourTo = jsonInterval.getInt("hourTo");
					int minuteFrom = jsonInterval.getInt("minuteFrom");
					int minuteTo = jsonInterval.getInt("minuteTo");
					// A missing allDay reads as false.
					boolean allDay = jsonInterval.optBoolean("allDay");
					List<Integer> weekdayList = new ArrayList<>();
					JSONArray arrDays = jsonInterval.optJSONArray("days");
					if(arrDays != null) {
						for (int j = 0; j < arrDays.length(); j++) {
							weekdayList.add(arrDays.getInt(j));
						}
					}
					interval = new TimeIntervalModel(hourFrom, hourTo, minuteFrom, minuteTo, allDay, weekdayList);
				}

				StationListItem station = new StationListItem(0, name, place, null, null, 0, true, referenceId, null,
						geoPoint.getLatitude(), geoPoint.getLongitude());
				NotificationListItem notificationListItem = new NotificationListItem(station, interval);
				stations.add(notificationListItem);
			}

			return stations;
		}
	}
