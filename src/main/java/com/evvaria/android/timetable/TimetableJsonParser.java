/*
 * Converts one timetable JSON object into a Timetable holding its date, the reported departure
 * count, a direction and an array of departures. Each departure element goes through
 * DepartureJsonParser via ArrayJsonParser. A JSONException from a required field is logged and
 * yields null instead of being thrown.
 */
package com.evvaria.android.timetable;

import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.json.AbstractJsonToObjectParserImpl;
import com.evvaria.android.core.json.ArrayJsonParser;
import com.evvaria.android.core.json.JsonParserUtils;
import com.evvaria.android.timetable.model.Departure;
import com.evvaria.android.timetable.model.Timetable;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimetableJsonParser extends AbstractJsonToObjectParserImpl<Timetable> {

    private final Logger logger = LoggerFactory.getLogger("TimetableJsonParser");

    @Override
    public Timetable parse(JSONObject objectToConvert) {
        super.parse(objectToConvert);

        // Returned as null when totalDepartures or the departures array is missing.
        Timetable timetableByStops = null;
        try {
            String dateString = JsonParserUtils.getStringSafe(objectToConvert, "date");
            // Unlike the departure times, the date string goes to the parser without a null or
            // empty check.
            Date date = IsoDateUtils.parseDate(dateString, IsoDateUtils.FORMAT_ISO_8601_DATE);

            // The count comes from the "totalDepartures" field, not from the length of the
            // departures array, so the two can differ.
            int numberOfDepartures = objectToConvert.getInt("totalDepartures");

            String direction = JsonParserUtils.getStringSafe(objectToConvert, "direction");

            JSONArray departuresArray = objectToConvert.getJSONArray("departures");

            ArrayJsonParser<Departure> departuresParser = new ArrayJsonParser<>(new DepartureJsonParser());

            List<Departure> departures = departuresParser.parse(departuresArray);
            // Timetable takes an array, so the parsed list is copied into one sized to the list.
            Departure[] departuresToArray = departures.toArray(new Departure[departures.size()]);

            timetableByStops = new Timetable(date, numberOfDepartures, departuresToArray, direction);

        } catch (JSONException jsonException) {
            logger.error("Error parsing object", jsonException);
        }
        return timetableByStops;
    }
}
