/*
 * Turns one departure JSON object into a Departure, or returns null when a required field cannot
 * be read. The trip id is required. The four plan and real-time timestamps are optional ISO 8601
 * strings that become Date fields, and the trip link is optional. A JSONException is logged rather
 * than thrown, so callers must expect null.
 */
package com.evvaria.android.timetable;

import com.google.common.base.Strings;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.json.AbstractJsonToObjectParserImpl;
import com.evvaria.android.core.json.JsonParserUtils;
import com.evvaria.android.timetable.model.Departure;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepartureJsonParser extends AbstractJsonToObjectParserImpl<Departure> {

    private static final Logger logger = LoggerFactory.getLogger("DepartureJsonParser");

    public DepartureJsonParser() {

    }

    @Override
    public Departure parse(JSONObject objectToConvert) {
        super.parse(objectToConvert);

        // Stays null if any step below throws a JSONException, and that null is what the method
        // returns.
        Departure departure = null;
        try {
            // Unlike the other fields, a missing tripId makes getString throw, which turns the
            // whole departure into null.
            String tripId = objectToConvert.getString("tripId");
            String planArrivalString = JsonParserUtils.getStringSafe(objectToConvert, "planArrival");
            String planDepartureString = JsonParserUtils.getStringSafe(objectToConvert, "planDeparture");
            String realTimeArrivalString = JsonParserUtils.getStringSafe(objectToConvert, "realTimeArrival");
            String realTimeDepartureString = JsonParserUtils.getStringSafe(objectToConvert, "realTimeDeparture");

            // org.json's optString gives an empty string, not null, when the key is absent.
            String tripHref = objectToConvert.optString("tripHref");

            // Each timestamp stays null when its string is null or empty, so a departure with no
            // real-time data carries null real-time dates.
            Date planArrival = null;
            Date planDeparture = null;
            Date realTimeArrival = null;
            Date realTimeDeparture = null;

            if (!Strings.isNullOrEmpty(planArrivalString)) {
                planArrival = IsoDateUtils.parseDate(planArrivalString, IsoDateUtils.FORMAT_ISO_8601);
            }

            if (!Strings.isNullOrEmpty(planDepartureString)) {
                planDeparture = IsoDateUtils.parseDate(planDepartureString, IsoDateUtils.FORMAT_ISO_8601);
            }

            if (!Strings.isNullOrEmpty(realTimeArrivalString)) {
                realTimeArrival = IsoDateUtils.parseDate(realTimeArrivalString, IsoDateUtils.FORMAT_ISO_8601);
            }

            if (!Strings.isNullOrEmpty(realTimeDepartureString)) {
                realTimeDeparture = IsoDateUtils.parseDate(realTimeDepartureString, IsoDateUtils.FORMAT_ISO_8601);
            }

            departure = new Departure(tripId, planArrival, planDeparture, realTimeArrival, realTimeDeparture, tripHref);

        } catch (JSONException jsonException) {
            logger.error("Error parsing object", jsonException);
        }

        return departure;
    }
}
