package com.evvaria.android.ads;

/**
 * The ad server and the context (timetable, station, line) that an ad request is built for.
 */
public class AdParameters {

    private final String serverUrl;
    private final String timetable;
    private final String station;
    private final String line;

    public AdParameters(String serverUrl, String timetable, String station, String line) {
        this.serverUrl = serverUrl;
        this.timetable = timetable;
        this.station = station;
        this.line = line;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getTimetable() {
        return timetable;
    }

    public String getStation() {
        return station;
    }

    public String getLine() {
        return line;
    }
}
