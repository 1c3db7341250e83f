/*
 * A deletable list row for a saved timetable that also keeps the line name, the line id, and the
 * departure and destination station ids.
 */
package com.evvaria.android.model;

public class FavoriteTimetableListItem extends ListItemDeletable {
	
	private String lineName;
	private String lineId;
	private String departureStationid;
	private String destinationStationId;

	public FavoriteTimetableListItem(int id, String dayString, String stationName, String lineName, String lineId, String departureStationId, String destinationStationId) {
		// The day string becomes the parent's title and the station name becomes its subtitle.
		super(id, dayString, stationName);
		this.lineName = lineName;
		this.lineId = lineId;
		this.departureStationid = departureStationId;
		this.destinationStationId = destinationStationId;
	}

	public String getLineName() {
		return lineName;
	}

	public String getDepartureStationId() {
		return departureStationid;
	}

	public String getDestinationStationId() {
		return destinationStationId;
	}
	
	public String getLineId() {
		return lineId;
	}
	
}
