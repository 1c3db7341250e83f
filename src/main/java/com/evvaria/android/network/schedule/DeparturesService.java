/*
 * Gets departures for one station, either from the local schedule database through App's schedule
 * database service or from the network's real-time server over HTTP. Every window is a reference
 * timestamp plus start and end offsets in minutes, and a reference of zero or less means the
 * current time passed through TimeUtils.getTimeWithoutSeconds. The real-time path first picks
 * offsets from Configuration, then builds a request path from the station reference id and the
 * formatted start and end times, downloads it, and hands the JSON to RealTimeParser for departures
 * and service alerts. It returns null when the network has no real-time URL, the download yields
 * null or the JSON does not parse.
 */
package com.evvaria.android.network.schedule;

import android.text.TextUtils;
import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.core.ConnectionUtils;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.realtime.RealTimeParser;
import com.evvaria.android.ui.stations.departure.ServiceAlertMessageListItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeparturesService {
	
	private static final String LOG_TAG = "DeparturesServ";
	
	/**
	 * Start offset used whenever shouldOnlyShowFutureDepartures is false: the window then begins
	 * one minute before the reference time.
	 */
	public static final int DEPARTURES_START_OFFSET_ONLY_FUTURE = -1;
	
	
	/**
	 * Positive timestamps pass through unchanged.
	 */
	public long getReferenceTimestamp(long referenceTimestamp) {
		if (referenceTimestamp <= 0) {
			referenceTimestamp = System.currentTimeMillis();
			referenceTimestamp = TimeUtils.getTimeWithoutSeconds(referenceTimestamp);
		}
		return referenceTimestamp;
	}


	/**
	 * The schedule's active from and to bounds are passed along with the offsets, so the database
	 * query can be limited to them.
	 */
	public DepartureListItem[] getDepartureListItemsFromDatabase(Schedule schedule, int stationIdFromManifest, 
			long referenceTimestamp, int startOffsetMinutes, int endOffsetMinutes) {
		
		// get the database information
		referenceTimestamp = getReferenceTimestamp(referenceTimestamp);
		
		long scheduleActiveFromTimestamp = schedule.getFrom();
		long scheduleActiveToTimestamp = schedule.getTo();
		
		DepartureListItem[] departures = App.getInstance().getScheduleDatabaseService().getDepartures(schedule, 
					stationIdFromManifest, referenceTimestamp, 
					startOffsetMinutes, endOffsetMinutes, scheduleActiveFromTimestamp, scheduleActiveToTimestamp);
	
		return departures;
	}
	
	
	
	/**
	 * The timestamp is resolved once here and passed on; because it is positive, the overload
	 * below leaves it unchanged.
	 */
	public DeparturesFromServer getRealTimeDepartures(Schedule schedule, String stationReferenceId, 
			   long referenceTimestamp, boolean didUserPullDownToRefresh, 
			   boolean didUserOpenExtendedSearchBefore) throws MalformedURLException {
		
		// The passed-in argument decides shouldOnlyShowFutureDepartures, which is true only when no
		// explicit time was given.
		long timestamp = getReferenceTimestamp(referenceTimestamp);
				
		// calculate start time offset and end time offset to download
		int[] departuresStartEndOffset = getDepartureTimeOffsets(timestamp, didUserPullDownToRefresh, 
															 didUserOpenExtendedSearchBefore, 
															 referenceTimestamp <= 0);
		int departuresStartOffsetMinutes = departuresStartEndOffset[0];
		int departuresEndOffsetMinutes = departuresStartEndOffset[1];
		
		return getRealTimeDepartures(schedule, stationReferenceId, timestamp, 
					                 departuresStartOffsetMinutes, departuresEndOffsetMinutes);
	}	

	
	public DeparturesFromServer getRealTimeDepartures(Schedule schedule, String stationReferenceId, 
			long referenceTimestamp, int startOffsetMinutes, int endOffsetMinutes) throws MalformedURLException {
		
		// check if real time server is defined
		String realTimeServerUrlParent =  schedule.getNetwork().getRealTimeServerUrl();
		if (TextUtils.isEmpty(realTimeServerUrlParent)) {
			return null;
		}

		// calculate date   
		referenceTimestamp = getReferenceTimestamp(referenceTimestamp);
		// Offsets are minutes converted to milliseconds. Example: a reference of 10:00 with
		// offsets -1 and 60 gives 09:59 to 11:00.
		Date start = new Date(referenceTimestamp + (startOffsetMinutes * 60 * 1000));
		Date end = new Date(referenceTimestamp + (endOffsetMinutes * 60 * 1000));
		
		String startStr = IsoDateUtils.formatDate(start, IsoDateUtils.FORMAT_EVVARIA_RT);
		String endStr = IsoDateUtils.formatDate(end, IsoDateUtils.FORMAT_EVVARIA_RT);
			      
		// send request to server
		URL baseUrl = new URL(realTimeServerUrlParent);
		String path = "stations/" + stationReferenceId + "/" + startStr + "/" + endStr;
		URL url = new URL(baseUrl, path);
		
		String urlStr = url.toString();
		
		Log.i(LOG_TAG, "Get " + urlStr);
		String realTimeDeparturesStr = ConnectionUtils.getUrlContent(urlStr);
		
		DeparturesFromServer realTimeDepartures = null;
		if(realTimeDeparturesStr != null) {
			realTimeDepartures = parseDeparturesAndAgencies(realTimeDeparturesStr);
		}
		
		return realTimeDepartures;
	}
	
	
	/**
	 * Both JSON syntax errors and runtime errors are logged and give null; departures and alerts
	 * are read from the same parsed object.
	 */
	private DeparturesFromServer parseDeparturesAndAgencies(String realTimeDeparturesStr) {
		JSONObject realTimeDeparturesJson = null;
		try{
			realTimeDeparturesJson = new JSONObject(realTimeDeparturesStr);	
    	} catch (RuntimeException re) {
    		Log.e(LOG_TAG, "Error parsing json", re);
    	} catch (JSONException e) {
    		Log.e(LOG_TAG, "Error parsing json", e);
		}
		
		DeparturesFromServer departures = null;
		if(realTimeDeparturesJson != null) {
			DepartureListItem[] departuresFromServer = RealTimeParser.getDepartures(realTimeDeparturesJson);
			List<ServiceAlertMessageListItem> serviceAlerts =  RealTimeParser.getServiceAlerts(realTimeDeparturesJson);
			departures = new DeparturesFromServer(departuresFromServer, serviceAlerts);
		}

		return departures;
	}

	
	/**
	 * Returns {start, end} in minutes. Pull-to-refresh widens the end to the first extended value,
	 * or to the second if the extended search was opened before. Otherwise the end depends on the
	 * hour of the reference time from TimeUtils.getHour, where an hour below 5 or of 22 and above
	 * counts as night. Example: 23:30 without refresh uses the night offset, and 05:00 uses the
	 * day offset.
	 */
	public int[] getDepartureTimeOffsets(long referenceTimestamp, boolean didUserPullDownToRefresh, 
			 							 boolean didUserOpenExtendedSearchBefore, boolean shouldOnlyShowFutureDepartures) {
		int endOffsetMinutes;
		
		int startOffsetMinutes = DEPARTURES_START_OFFSET_ONLY_FUTURE;
		if (shouldOnlyShowFutureDepartures) {
			startOffsetMinutes = Configuration.getDeparturesStartOffset();
		}
		
		if (didUserPullDownToRefresh) {
			if (didUserOpenExtendedSearchBefore) {
				endOffsetMinutes = Configuration.getDeparturesEndOffsetExtended2();
			} else {
				endOffsetMinutes = Configuration.getDeparturesEndOffsetExtended1();
		     }
		} else {
			boolean isNightTime = false;
			int hour = TimeUtils.getHour(referenceTimestamp);
			if (hour < 5 || hour >= 22) {
				isNightTime = true;
			}
			if (isNightTime) {
				endOffsetMinutes = Configuration.getDeparturesEndOffsetNight();
			} else {
			     endOffsetMinutes = Configuration.getDeparturesEndOffsetDay();
			}
		}
		
		return new int[] {startOffsetMinutes, endOffsetMinutes};
	}
	
}
