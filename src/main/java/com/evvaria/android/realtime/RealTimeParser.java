/*
 * Turns real-time JSON responses into display models: departure rows for a station board, service
 * alerts in the app's language, and the ordered stops of one trip with the station of interest
 * marked as current. The methods are static and share only a date formatter, which tells today's
 * departures from later ones. Each parser logs and skips a single bad entry so the rest still come
 * through, and gives null (or a null array slot) when the top-level structure cannot be read.
 * Multilingual alert fields all pass through getMultilanguageText, which builds a locale-to-text
 * map.
 */
package com.evvaria.android.realtime;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.ui.stations.departure.ServiceAlertMessageListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealTimeParser {

	private RealTimeParser() {}

	private static final String LOG_TAG = "RealTimeParser";

	/**
	 * Today's date in this pattern is matched against the start of each planned time string in
	 * getDepartures, so it must match how those strings begin.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd", Locale.ENGLISH);

	/**
	 * Entries that throw are logged and left out, so the array can be shorter than the JSON array.
	 * Null comes back when "departures" is missing or not an array.
	 */
	public static DepartureListItem[] getDepartures(JSONObject rawResult) {
		try {
			// Computed once per call, so every entry is tested against the same day, even if
			// midnight passes during the loop.
			String dateToday = RealTimeParser.DATE_FORMAT
					.format(new Date());
			JSONArray jsonDepartures = rawResult.getJSONArray("departures");
			int jsonArrayLength = jsonDepartures.length();
			List<DepartureListItem> listOfDepartures = new ArrayList<DepartureListItem>(jsonArrayLength);
			for (int i=0; i<jsonArrayLength; i++) {
				try {
					JSONObject departure = jsonDepartures.getJSONObject(i);
					final boolean isRealTime = departure.optBoolean("real_time");
					boolean handicap = false;
					// platform
                    try {
						// getString throws when the key is absent, which leaves handicap false.
						// Only the exact value "low" sets it.
						String platform = departure.getString("platform");
						handicap = platform != null && platform.equals("low");
                    }
                    catch (JSONException ex) {
						// do nothing
                    }
					// head sign
					String tripHeadsign = departure.optString("tripHeadsign");
					// The literal text "null" counts as no headsign, so the end station's name is
					// used instead.
					if ("null".equals(tripHeadsign)) {
						tripHeadsign = null;
					}
					JSONObject endStation = departure.getJSONObject("end_station");
					JSONObject line = departure.getJSONObject("line");
					JSONObject colors = line.optJSONObject("colors"); 
					String stationName;
					if (!TextUtils.isEmpty(tripHeadsign)) {
						stationName = tripHeadsign;
					}
					else {
						stationName = endStation.optString("name");
					}
					String stationPlace = endStation.optString("place");
					// The place falls back to the station name, so the row always has a second
					// label.
					if (stationPlace == null || "null".equals(stationPlace)) {
						stationPlace = stationName;
					}
					String lineName = line.getString("line_name");
					String vehicleType = line.optString("transportMapping");
					String planDepartureTimeString = departure.optString("iso8601_time_sec");
					// If either parsed date is null, the getTime calls below throw. The
					// RuntimeException catch then drops only this departure.
					Date planDepartureTime = IsoDateUtils.parseDate(planDepartureTimeString, IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS);
					String realDepartureTimeString = departure.optString("iso8601_real_time_sec");
					Date realDepartureTime = IsoDateUtils.parseDate(realDepartureTimeString, IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS);
					String tripUrl = departure.optString("trip_href");
					long departurePlanTime = planDepartureTime.getTime();
					// The cast applies before the division, and a positive result means late.
					// Example: plan 10:00:00, real 10:02:30 gives 150000 ms and so 150 seconds.
					int realTimeDifference = (int) (realDepartureTime.getTime() - departurePlanTime) / 1000;
					int departureTime;
					// Any date other than today is treated as the next day and shifted by one day.
					// Example: 00:15 tomorrow gives 900 + 86400 = 87300, so it sorts after today's
					// late departures.
					if (planDepartureTimeString.startsWith(dateToday)) {
						// same day as today
						departureTime = TimeUtils.getSecondsSinceMidnightFromTimestamp(departurePlanTime);
					}
					else {
						// next day
						departureTime = 86400 + TimeUtils.getSecondsSinceMidnightFromTimestamp(departurePlanTime);
					}
					// Black on white is used when the line has no colors object.
					int fgColor = Color.BLACK;
					int bgColor = Color.WHITE;
					if (colors != null) {
						// Both arrays are read as red, green and blue at indexes 0 to 2. A missing
						// array or index throws JSONException and drops this departure.
						JSONArray foregroundColor = colors.getJSONArray("fg");
						JSONArray backgroundColor = colors.getJSONArray("bg");
						fgColor = Color.rgb(
								foregroundColor.getInt(0),
								foregroundColor.getInt(1),
								foregroundColor.getInt(2));
						
						bgColor = Color.rgb(
								backgroundColor.getInt(0),
								backgroundColor.getInt(1),
								backgroundColor.getInt(2));
					}
					DepartureListItem departureItem = new DepartureListItem(
							lineName, bgColor, fgColor,
							stationName, stationPlace,
							departureTime, realTimeDifference, isRealTime, tripUrl, vehicleType, handicap);
					listOfDepartures.add(departureItem);
				}
				catch (RuntimeException ex) {
					Log.e(RealTimeParser.LOG_TAG, "Error parsing RT departure", ex);
				}
				catch (JSONException ex) {
					Log.e(RealTimeParser.LOG_TAG, "Error parsing RT departure", ex);
				}
			}
			return listOfDepartures.toArray(new DepartureListItem[listOfDepartures.size()]);
		}
		catch (RuntimeException ex) {
			Log.e(RealTimeParser.LOG_TAG, "Error parsing RT departures", ex);
		}
		catch (JSONException ex) {
			Log.e(RealTimeParser.LOG_TAG, "Error parsing RT departures", ex);
		}
		// Reached only after a top-level failure. Failures in single entries are handled inside
		// the loop.
		return null;
	}

	/**
	 * An absent "messages" array gives an empty list, not null. Null comes back only from the
	 * outer RuntimeException catch.
	 */
	public static List<ServiceAlertMessageListItem> getServiceAlerts(JSONObject rawResult) {
		try {
			JSONArray jsonMessages = rawResult.optJSONArray("messages");
			if (jsonMessages == null) {
				return new ArrayList<ServiceAlertMessageListItem>();
			}
			int jsonArrayLength = jsonMessages.length();
			List<ServiceAlertMessageListItem> listOfMessages = new ArrayList<ServiceAlertMessageListItem>(jsonArrayLength);
			for (int i=0; i<jsonArrayLength; i++) {
				try {
					JSONObject jsonMessage = jsonMessages.getJSONObject(i);
					JSONArray jsonHeaders = jsonMessage.getJSONArray("header");
					Map<String, String> headerMap = getMultilanguageText(jsonHeaders);
					// R.string.locale supplies the language code to look for first.
					String availableLanguage = App.getInstance().getString(R.string.locale);
					String header = headerMap.get(availableLanguage);
					if (header == null) {
						// Falls back to whichever language the HashMap iterator yields first,
						// which is not a defined order when there are several. An empty header
						// array makes next() throw NoSuchElementException, which drops this
						// message.
						availableLanguage = headerMap.keySet().iterator().next();
						header = headerMap.get(availableLanguage);
					}
					JSONArray jsonDescriptions = null;
					try {
						jsonDescriptions = jsonMessage.getJSONArray("description");
					} catch (JSONException e) {
						// JSON tag not available
					}
					// A null array gives an empty map, so a missing description or url becomes
					// null. Both are looked up in the language chosen for the header.
					Map<String, String> descriptionMap = getMultilanguageText(jsonDescriptions);
					String description = descriptionMap.get(availableLanguage);
					JSONArray jsonUrls = null;
					try {
						jsonUrls = jsonMessage.getJSONArray("url");
					} catch (JSONException e) {
						// JSON tag not available
					}
					Map<String, String> urlMap = getMultilanguageText(jsonUrls);
					String url = urlMap.get(availableLanguage);

					ServiceAlertMessageListItem serviceAlert = new ServiceAlertMessageListItem(header, description, url);
					listOfMessages.add(serviceAlert);
				}
				catch (RuntimeException ex) {
					Log.e(RealTimeParser.LOG_TAG, "Error parsing service alerts messages", ex);
				}
				catch (JSONException ex) {
					Log.e(RealTimeParser.LOG_TAG, "Error parsing service alerts messages", ex);
				}
			}
			return listOfMessages;
		}
		catch (RuntimeException ex) {
			Log.e(RealTimeParser.LOG_TAG, "Error parsing service alerts messages", ex);
		}
		return null;
	}

	/**
	 * The result holds the stops array (or null) and a Boolean that is true if any stop failed to
	 * parse. Stops that have no usable time are skipped without setting that flag.
	 */
	public static Object[] getTrip(String json, String selectedStationReferenceId, int currentStationDepartureTime) {
		boolean errorOccurred = false;
		List<PearlChainListItem> items;
		JSONArray jsonStops;
		int jsonArrayLength;
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject trip = jsonObject.getJSONObject("trip");
			jsonStops = trip.getJSONArray("stops");
			jsonArrayLength = jsonStops.length();
			items = new ArrayList<PearlChainListItem>(jsonArrayLength);
        }
        catch (RuntimeException ex) {
			Log.e(LOG_TAG, "Error parsing RT trip", ex);
			return new Object[]{null, true};
        }
        catch (JSONException ex) {
			Log.e(LOG_TAG, "Error parsing RT trip", ex);
			return new Object[]{null, true};
        }
		// k counts the items actually added, so the stored indexes match positions in items rather
		// than in the JSON array.
		boolean currentStationSet = false;
		int currentStationIndex = -1;
		int bestCurrentStationIndex = -1;
		int k = 0;
		for (int i=0; i<jsonArrayLength; i++) {
			try {
				JSONObject stop;
				stop = jsonStops.getJSONObject(i);
				boolean departureTimeUsed = false;

				Date planArrivalDateTime = null;
				String arrivalTimePlan = stop.optString("arrivalTimeWithSeconds");
				if (arrivalTimePlan != null && !arrivalTimePlan.equals("null")) {
					planArrivalDateTime = IsoDateUtils.parseDate(arrivalTimePlan, IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS);
				}
                
				if (planArrivalDateTime == null) {
					String departureTimePlan = stop.optString("departureTimeWithSeconds");
					if (departureTimePlan != null && !departureTimePlan.equals("null")) {
						planArrivalDateTime = IsoDateUtils.parseDate(departureTimePlan, IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS);
					}
					// Set even when the departure time is also missing, so the real departure key
					// is then the one read.
					departureTimeUsed = true;
				}
				// Read as text and parsed, so only "true" (case ignored) counts as real time.
				boolean realTime = Boolean.parseBoolean(stop.optString("real_time"));
				Date realArrivalDateTime = null;
				if (realTime) {
					try {
						String arrivalTimeReal;
						// The real-time key matches the planned key that was used, so the
						// difference compares arrival with arrival or departure with departure.
						if (departureTimeUsed) {
							arrivalTimeReal = stop.getString("realDepartureTimeWithSeconds");
						}
						else {
							arrivalTimeReal = stop.getString("realArrivalTimeWithSeconds");
						}
						if (arrivalTimeReal != null && !arrivalTimeReal.equals("null")) {
							realArrivalDateTime = IsoDateUtils.parseDate(arrivalTimeReal, IsoDateUtils.FORMAT_EVVARIA_RT_WITH_SECONDS);
						}
					}
					catch (RuntimeException ex) {
						// unusable real time, keep the planned time only
					}
					catch (JSONException ex) {
						// missing real time, keep the planned time only
					}
				}
				if (planArrivalDateTime == null && realArrivalDateTime == null) {
					// both arrival time and departure time is not available
					continue;
				}
				long arrivalPlanTime = 0;
				if (planArrivalDateTime != null) {
					arrivalPlanTime = planArrivalDateTime.getTime();
				}
				long arrivalRealTime = 0;
				if (realArrivalDateTime != null) {
					arrivalRealTime = realArrivalDateTime.getTime();
				}
				int realTimeDifference = 0;
				// Example: plan 14:05:00 and real 14:03:00 give -120000 ms, so -120 seconds,
				// meaning early.
				if (arrivalPlanTime > 0 && arrivalRealTime > 0) {
					realTimeDifference = (int) (arrivalRealTime - arrivalPlanTime) / 1000;
				}
				int resultTime;
				// With no planned time, the real time is shown and the difference is forced to 0.
				if (arrivalPlanTime > 0) {
					resultTime = TimeUtils.getSecondsSinceMidnightFromTimestamp(arrivalPlanTime);
				}
				else {
					realTimeDifference = 0;
					resultTime = TimeUtils.getSecondsSinceMidnightFromTimestamp(arrivalRealTime);
				}

				JSONObject stationObject = stop.getJSONObject("station");
				String stationReferenceId = stationObject.getString("referenceId");
				String stationName = stationObject.getString("name");
				String stationPlace;
				try {
					stationPlace = stationObject.getString("place");
				}
				catch (JSONException ex) {
					stationPlace = null;
				}
				if (stationPlace != null && "null".equals(stationPlace)) {
					stationPlace = null;
				}
				// equals is called on the selected id, so a null id throws for every stop and sets
				// the error flag.
				if (selectedStationReferenceId.equals(stationReferenceId)) {
					if (!currentStationSet) {
						currentStationSet = true;
						currentStationIndex = k;
					}
					// A later match within two minutes overwrites an earlier one. Example: a
					// requested 36000 with a stop at 36090 differs by 90, so that stop becomes
					// best. This picks the right visit when a trip passes the station more than
					// once.
					if (Math.abs(resultTime - currentStationDepartureTime) <= 120) {
						bestCurrentStationIndex = k;
					}
					// -1 means no departure time was requested, and the selected station's time is
					// then set to 0.
					if (currentStationDepartureTime == -1) {
						resultTime = 0;
					}
				}
				PearlChainListItem item = new PearlChainListItem(
						stationName,
						stationPlace,
						resultTime,
						-1,
						0,
						0,
						true,
						null, stationReferenceId,
						realTimeDifference,
						realTime);
				items.add(item);
				k++;
			}
			catch (RuntimeException ex) {
				Log.e(LOG_TAG, "Error parsing RT trip", ex);
				errorOccurred = true;
			}
			catch (JSONException ex) {
				Log.e(LOG_TAG, "Error parsing RT trip", ex);
				errorOccurred = true;
			}
		}
		// A match close to the requested time wins over the first match. The catch covers a
		// failing get or setStationType call.
		try {
			PearlChainListItem currentStation = null;
			if (bestCurrentStationIndex >= 0) {
				currentStation = items.get(bestCurrentStationIndex);
			}
			else if (currentStationIndex >= 0) {
				currentStation = items.get(currentStationIndex);
			}
			if (currentStation != null) {
				currentStation.setStationType(PearlChainListItem.STATION_TYPE_CURRENT);
			}
			return new Object[] {items.toArray(new PearlChainListItem[items.size()]), errorOccurred};
		}
		catch (RuntimeException ex) {
			Log.e(LOG_TAG, "Error parsing RT trip", ex);
			return new Object[]{null, true};
		}
	}

	/**
	 * Scans the raw text for a quote followed by a colon and takes the text back to the previous
	 * quote as a key, so nested keys are collected too. At most 12 names are returned, because the
	 * check runs after each add and breaks once loops reaches 11.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAgencyNames(String jsonAgenciesString) {
		char[] chars = jsonAgenciesString.toCharArray();
		int lastEndPos = 0;
		int endPos = 1;
		int beginPos;
		int loops = 0;
		List<String> agencyNames = new ArrayList<String>();
		while (endPos > 0) {
			endPos = jsonAgenciesString.indexOf("\":", lastEndPos);
			if (endPos <= 0) {
				break;
			}
			// Example: in {"a":1} the pair is at index 3, the search from 2 finds the quote at 1,
			// and the key is substring(2, 3), "a".
			beginPos = findCharBackwards(chars, '"', endPos - 1);
			if (beginPos >= 0) {
				String key = jsonAgenciesString.substring(beginPos + 1, endPos);
				agencyNames.add(key);
			}
			lastEndPos = endPos + 1;
			if (loops > 10) {
				break;
			}
			loops++;
		}
		return agencyNames;
	}

	/**
	 * Searches from pos down to index 1 and never checks index 0. It returns -1 if no match is
	 * found.
	 */
	private static int findCharBackwards(char[] chars, char c, int pos) {
		int i = pos;
		while (i > 0) {
			if (chars[i] == c) {
				return i;
			}
			i--;
		}
		return -1;
	}

	/**
	 * Returns a map where the key is ISO locale and value is the text in that language.
	 */
	private static Map<String, String> getMultilanguageText(JSONArray jsonArray) throws JSONException {
		// A repeated locale keeps its last text. A null array gives an empty map. A missing
		// "locale" or "text" key throws JSONException, which in getServiceAlerts drops that
		// message.
		Map<String, String> result = new HashMap<String, String>();
		if (jsonArray != null) {
			int jsonLength = jsonArray.length();
			for (int j=0; j<jsonLength; j++) {
				JSONObject json = jsonArray.getJSONObject(j);
				String locale = json.getString("locale");
				String text = json.getString("text");
				result.put(locale, text);
			}
		}
		return result;
	}

}
