/*
 * Fetches the timetables of one line between two stations for a given day from the REST backend.
 * It builds a lines/<lineId>/departures/ URL from the service's base URL and adds date and station
 * query parameters. It runs a GET through the injected RestService and parses the "timetables"
 * array of the response body with TimetableJsonParser. The raw response and the parsed list are
 * returned together, so callers can look at both.
 */
package com.evvaria.android.timetable;

import android.support.annotation.NonNull;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.evvaria.android.backend.RestService;
import com.evvaria.android.backend.model.ConnectionResponse;
import com.evvaria.android.backend.model.ConnectionResponseWithData;
import com.evvaria.android.core.IsoDateUtils;
import com.evvaria.android.core.UrlUtils;
import com.evvaria.android.core.json.ArrayJsonParser;
import com.evvaria.android.timetable.model.Timetable;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimetableByStopsService {

    private final Logger logger = LoggerFactory.getLogger("TimetableByStopsService");
    private RestService restService;

    public TimetableByStopsService(RestService restService) {
        this.restService = restService;
    }

    /**
     * The date must not be null, because the log line below calls date.toString(). For example,
     * lineId "12" gives the relative path "lines/12/departures/", which is then joined to the REST
     * API base URL.
     */
    public ConnectionResponseWithData<List<Timetable>> getTimetable(String lineId, String departureStationId,
                                                                    String destinationStationId, Date date) {
        logger.info("Get timetable for: lineid " + lineId + " date: " + date.toString() + " departure station: " +
                departureStationId + " destination station: " + destinationStationId);

        String relativeUrl = "lines/" + lineId + "/departures/";
        URL url = UrlUtils.constructUrl(restService.getRestApiUrl(), relativeUrl);

        // The departure and destination ids are sent as reference-id query parameters, not as path
        // segments.
        List<NameValuePair> queryParameters = getUrlParameters(date, departureStationId, destinationStationId);
        ConnectionResponse response = restService.get(url, queryParameters);

        // Parsing runs on every response, and a body that is not valid JSON or lacks "timetables"
        // throws here instead of reaching the caller's data.
        List<Timetable> timetables = getTimetablesFromResponse(response);

        return new ConnectionResponseWithData<>(response, timetables);
    }

    private List<Timetable> getTimetablesFromResponse(ConnectionResponse response) {
        logger.info("Parsing timetables");

        try {
            // A JSONException from the body or a missing "timetables" key is rethrown unchecked,
            // so getTimetable never returns a half-built result.
            JSONObject jsonObject = new JSONObject(response.getResponseString());
            JSONArray timetableJsonArray = jsonObject.getJSONArray("timetables");

            ArrayJsonParser<Timetable> timetableArrayJsonParser =
                    new ArrayJsonParser<>(new TimetableJsonParser());

            return timetableArrayJsonParser.parse(timetableJsonArray);
        } catch (JSONException e) {
            throw new RuntimeException("Error parsing timetables", e);
        }
    }


    @NonNull
    private List<NameValuePair> getUrlParameters(Date date, String departureStationId, String destinationStationId) {
        // The capacity of 3 matches the three parameters added below.
        List<NameValuePair> queryParameters = new ArrayList<>(3);

        // Only the calendar date is sent, formatted with the ISO 8601 date-only pattern, so the
        // time of day in the Date is dropped.
        String dateString = IsoDateUtils.formatDate(date, IsoDateUtils.FORMAT_ISO_8601_DATE);

        queryParameters.add(new BasicNameValuePair("date", dateString));
        queryParameters.add(new BasicNameValuePair("departureStationReferenceId", departureStationId));
        queryParameters.add(new BasicNameValuePair("destinationStationReferenceId", destinationStationId));
        return queryParameters;
    }


}
