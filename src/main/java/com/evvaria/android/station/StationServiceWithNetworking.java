/*
 * Fetches station lists over REST, either all stations or the stations of one line. Both paths
 * build a URL from the service's base API URL and go through one shared helper, which performs the
 * GET and parses the "stations" array with StationJsonParser. The raw response and the parsed list
 * are returned together.
 */
package com.evvaria.android.station;

import android.support.annotation.NonNull;
import android.util.Log;

import com.evvaria.android.backend.RestService;
import com.evvaria.android.backend.model.ConnectionResponse;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.core.UrlUtils;
import com.evvaria.android.core.json.ArrayJsonParser;
import com.evvaria.android.station.model.Station;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServiceWithNetworking {

	private static final String LOG_TAG = "StationServWithNet";
	/**
	 * These are relative path segments appended to the REST base URL, not full URLs.
	 */
	private static final String GET_STATIONS_BY_LINE = "all-stations";
	private static final String GET_STATIONS = "stations";

	private RestService restService;

	public StationServiceWithNetworking(RestService restService) {
		this.restService = restService;
	}

	/**
	 * Get all stations.
	 */
	public ConnectionResponseWithData<List<Station>> getStations() throws IOException {
		Log.i(LOG_TAG, "Get all stations");
		URL getStationsUrl = UrlUtils.constructUrl(restService.getRestApiUrl(), GET_STATIONS);
		return getStationsResponseData(getStationsUrl);
	}

	public ConnectionResponseWithData<List<Station>> getStationsByLine(String lineId) throws IOException {
		Log.i(LOG_TAG, "Get stations by line id: " + lineId);
		// For example, lineId "5" gives "lines/5/all-stations"; the id is inserted unencoded.
		String relativeUrl = "lines/" + lineId + "/"+GET_STATIONS_BY_LINE;
		URL getStationsByLineUrl = UrlUtils.constructUrl(restService.getRestApiUrl(), relativeUrl);
		return getStationsResponseData(getStationsByLineUrl);
	}

	@NonNull
	private ConnectionResponseWithData<List<Station>> getStationsResponseData(URL url) {
		// The ConnectionResponse is kept alongside the parsed list, so callers can inspect the
		// connection outcome even when the list is null.
		ConnectionResponse response = restService.get(url);
		List<Station> stationList = parseStations(response.getResponseString());
		return new ConnectionResponseWithData<>(response, stationList);
	}

	private List<Station> parseStations(String jsonString){
		Log.i(LOG_TAG, "Parsing stations");

		List<Station> stations = null;
		// A null or blank body gives a null list, not an empty one.
		if (StringUtils.isNotBlank(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				// The body must be an object holding a "stations" array; a missing key throws
				// JSONException.
				JSONArray stationsArrayJson = json.getJSONArray("stations");
				ArrayJsonParser<Station> stationsParser = new ArrayJsonParser<Station>(new StationJsonParser());
				stations = stationsParser.parse(stationsArrayJson);
			} catch (JSONException e) {
				// Malformed JSON is turned into an unchecked exception here, unlike per-station
				// errors, which StationJsonParser only logs.
				throw new RuntimeException("Error parsing stations", e);
			}
		}
		return stations;
	}

}
