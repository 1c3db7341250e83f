/*
 * One departure row for a list, built by one of two constructors. The first carries traversal ids
 * and the line id; the second carries the line's display name and colours plus real-time data.
 * Fields a constructor does not take keep Java defaults (0, false, null) until a setter fills
 * them, and there are setters only for the line display fields, endStationId and agency. Sorting
 * orders items by departure time adjusted by the real-time difference.
 */
package com.evvaria.android.model;

public class DepartureListItem implements Comparable<DepartureListItem> {

	private int traversalId;
	private int traversalStartTime;
	private String lineId;
	private String lineName;
	private int lineNumberBackground;
	private int lineNumberForeground;
	private int endStationId;
	private String title;
	private String subtitle;
	private int departureTime;
	private boolean handicap;
	private int realTimeDifferenceInSeconds;
	private boolean realTime;
	private String realTimeTripHref;
	/**
	 * Neither constructor sets agency; it stays null until setAgency is called.
	 */
	private String agency = null;
	private String vehicleType = null;
	
	/**
	 * Leaves lineName, the colours and all real-time fields at their defaults, so isRealTime()
	 * returns false and getRealTimeDifferenceInSeconds() returns 0 for items built here.
	 */
	public DepartureListItem(int traversalId, int traversalStartTime, String lineId, String title, String subtitle, int departureTime, String vehicleType, boolean handicap) {
		this.traversalId = traversalId;
		this.traversalStartTime = traversalStartTime;
		this.lineId = lineId;
		this.title = title;
		this.subtitle = subtitle;
		this.departureTime = departureTime;
		this.vehicleType = vehicleType;
		this.handicap = handicap;
	}

	/**
	 * Leaves traversalId, traversalStartTime and lineId at 0 or null, so callers of those getters
	 * must know which constructor built the item.
	 */
	public DepartureListItem(String lineName, int lineNumberBackground, int lineNumberForeground, String title, String subtitle, int departureTime, int realTimeDifferenceInSeconds, boolean realTime,
			String realTimeTripHref, String vehicleType, boolean handicap) {
		this.lineName = lineName;
		this.lineNumberBackground = lineNumberBackground;
		this.lineNumberForeground = lineNumberForeground;
		this.title = title;
		this.subtitle = subtitle;
		this.departureTime = departureTime;
		this.realTimeDifferenceInSeconds = realTimeDifferenceInSeconds;
		this.realTime = realTime;
		this.realTimeTripHref = realTimeTripHref;
		this.vehicleType = vehicleType;
		this.handicap = handicap;
	}


	public int getTraversalId() {
		return traversalId;
	}
	
	public int getTraversalStartTime() {
		return traversalStartTime;
	}
	
	public String getLineId() {
		return lineId;
	}
	
	public String getLineName() {
		return lineName;
	}
	
	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
	
	public int getLineNumberBackground() {
		return lineNumberBackground;
	}
	
	public void setLineNumberBackground(int lineNumberBackground) {
		this.lineNumberBackground = lineNumberBackground;
	}
	
	public int getLineNumberForeground() {
		return lineNumberForeground;
	}
	
	public void setLineNumberForeground(int lineNumberForeground) {
		this.lineNumberForeground = lineNumberForeground;
	}
	
	public int getEndStationId() {
		return endStationId;
	}

	public void setEndStationId(int endStationId) {
		this.endStationId = endStationId;
	}
	
	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getDepartureTime() {
		return departureTime;
	}
	
	public String getVehicleType() {
		return vehicleType;
	}
	
	public boolean isHandicap() {
		return handicap;
	}
	
	public int getRealTimeDifferenceInSeconds() {
		return realTimeDifferenceInSeconds;
	}
	
	public boolean isRealTime() {
		return realTime;
	}
	
	public String getRealTimeTripHref() {
		return realTimeTripHref;
	}
	
	public String getAgency() {
		return agency;
	}
	
	public void setAgency(String agency) {
		this.agency = agency;
	}

	/**
	 * Compares effective times, departureTime + realTimeDifferenceInSeconds, in ascending order:
	 * 600 + 120 = 720 against 700 + 0 = 700 returns 20, so this item sorts after the other. Equal
	 * effective times fall back to title order, which needs a non-null title on this item.
	 */
	@Override
	public int compareTo(DepartureListItem another) {
		int anotherRealDepartureTime = another.getDepartureTime() + another.getRealTimeDifferenceInSeconds();
		int realDepartureTime = departureTime + realTimeDifferenceInSeconds;
		return anotherRealDepartureTime == realDepartureTime ? title.compareTo(another.getTitle()) : realDepartureTime - anotherRealDepartureTime;
	}

}
