/*
 * Mutable holder for one watch departure, filled either through the full constructor or through
 * setters after the empty constructor.
 */
package com.evvaria.android;

/**
 * One departure shown on the watch: line with its colours ("#rrggbb"), the station text and the
 * departure time in seconds since midnight.
 */
public class DepartureItem {

    private String line;
    private String lineBgColor;
    private String lineFgColor;
    private String stationName;
    /**
     * Seconds since midnight, not a timestamp: a departure at 08:05 is 8 × 3600 + 5 × 60 = 29100.
     */
    private long departureTime;

    /**
     * Leaves every string null and the time 0 until the setters are called.
     */
    public DepartureItem() {
    }

    public DepartureItem(String line, String lineBgColor, String lineFgColor, String stationName, long departureTime) {
        this.line = line;
        this.lineBgColor = lineBgColor;
        this.lineFgColor = lineFgColor;
        this.stationName = stationName;
        this.departureTime = departureTime;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getLineBgColor() {
        return lineBgColor;
    }

    public void setLineBgColor(String lineBgColor) {
        this.lineBgColor = lineBgColor;
    }

    public String getLineFgColor() {
        return lineFgColor;
    }

    public void setLineFgColor(String lineFgColor) {
        this.lineFgColor = lineFgColor;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }
}
