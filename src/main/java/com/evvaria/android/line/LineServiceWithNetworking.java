/*
 * Fetches the lines that serve a station from the REST backend and parses them into Line objects.
 * getLinesByStation builds the relative URL, runs the GET through the RestService and hands the
 * body to parseLinesResponse, which parses the array with an ArrayJsonParser built on
 * LineJsonParser. The connection response is always returned together with the parsed list, which
 * is null when the body is missing or malformed.
 */
package com.evvaria.android.line;

import com.evvaria.android.backend.RestService;
import com.evvaria.android.backend.model.ConnectionResponse;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.core.UrlUtils;
import com.evvaria.android.core.json.ArrayJsonParser;
import com.evvaria.android.line.model.Line;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineServiceWithNetworking {

    private final Logger logger = LoggerFactory.getLogger("LineServiceWithNetworking");
	
	/**
	 * Used both as the last path segment of the URL and as the key of the array in the response
	 * body.
	 */
	private final String LINES = "lines";

	private RestService restService;

	public LineServiceWithNetworking(RestService restService) {
		this.restService = restService;
	}

	public ConnectionResponseWithData<List<Line>> getLinesByStation(String stationDidokNumber) {
		logger.info("Get lines by station id: " + stationDidokNumber);
		// For station id 123 the relative path is stations/123/lines, resolved against the REST
		// API base URL.
		String relativeUrl = "stations/" + stationDidokNumber + "/" + LINES;
		URL getLinesByStationUrl = UrlUtils.constructUrl(restService.getRestApiUrl(), relativeUrl);
		ConnectionResponse connectionResponse = restService.get(getLinesByStationUrl);
		// The response must be a JSON object holding a "lines" array. Otherwise the response is
		// returned with null data.
		List<Line> lines = parseLinesResponse(connectionResponse.getResponseString());
		return new ConnectionResponseWithData<List<Line>>(connectionResponse, lines);
	}

	private List<Line> parseLinesResponse(String linesJsonString) {
        logger.info("Parsing lines");
		List<Line> lines = null;
		// A request that failed gives a null body.
		if (linesJsonString == null) {
			return null;
		}
		try {
			JSONObject linesJsonObject = new JSONObject(linesJsonString);
			// getJSONArray throws when the key is missing or not an array; the catch then leaves
			// lines null.
			JSONArray linesJsonArray = linesJsonObject.getJSONArray(LINES);
			ArrayJsonParser<Line> lineArrayJsonParser = new ArrayJsonParser<Line>(new LineJsonParser());
			lines = lineArrayJsonParser.parse(linesJsonArray);
		} catch (JSONException e) {
			// The error is only logged; the caller still gets the connection response, with null
			// data.
			logger.error("Error parsing lines", e);
		}
		return lines;
	}

}
