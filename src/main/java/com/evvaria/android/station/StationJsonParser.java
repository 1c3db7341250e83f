/*
 * Builds a Station from one JSON object, reading an id, optional descriptive fields and a
 * coordinates object with type, x and y. Any JSONException raised along the way is logged, and
 * null is returned instead of a partial station.
 */
package com.evvaria.android.station;

import com.evvaria.android.core.json.AbstractJsonToObjectParserImpl;
import com.evvaria.android.core.json.JsonParserUtils;
import com.evvaria.android.station.model.Station;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationJsonParser extends AbstractJsonToObjectParserImpl<Station>{

	private final Logger logger = LoggerFactory.getLogger(StationJsonParser.class.getSimpleName());

	@Override
	public Station parse(JSONObject stationJson) {
		super.parse(stationJson);

		Station station = null;
		double xCoordinate = 0;
		double yCoordinate = 0;
		String coordinatesType = "";
		try {
			// The id and the coordinates object are read with throwing getters, so a station
			// without either makes the parser return null; type, name and place use optString and
			// become "" when absent.
			String id = stationJson.getString("id");
			String type = stationJson.optString("type");
			String name = stationJson.optString("name");
			String place = stationJson.optString("place");
			JSONObject coordinatesObject = stationJson.getJSONObject("coordinates");
			if (coordinatesObject != null) {
				coordinatesType = JsonParserUtils.getStringSafe(coordinatesObject, "type");
				// The x and y values must be present and numeric, otherwise getDouble throws and
				// the whole station is dropped as null.
				xCoordinate = coordinatesObject.getDouble("x");
				yCoordinate = coordinatesObject.getDouble("y");
			}

			station = new Station(id, type, name, place,
		    		coordinatesType, xCoordinate, yCoordinate);
		} catch (JSONException e) {
			// Errors are swallowed here, so callers such as ArrayJsonParser receive null for a bad
			// element rather than an exception.
			logger.error("Error parsing json object", e);
		}
		return station;
	}
}
