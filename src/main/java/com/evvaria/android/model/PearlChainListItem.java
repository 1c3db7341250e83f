/*
 * One stop in a sequence of stations, holding its title, subtitle, arrival time, station id and
 * type, icon, reference id and real-time offset. Only stationType and imageDrawable can change
 * after construction; every other field is fixed by the constructor.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;

public class PearlChainListItem {
	
	/**
	 * The only station type constant defined here; setStationType accepts any int, not only this
	 * one.
	 */
	public static final int STATION_TYPE_CURRENT = 1;

	private String title;
	private String subtitle;
	private int stationId;
	private int stationType;
	private int arrivalTime;
	private Drawable imageDrawable;
	/**
	 * The constructor always overwrites this 0 initializer.
	 */
	private int nearbyStationRadius = 0;
	private boolean hasCompleteSchedule;
	private String stationReferenceId;
	private boolean realTime;
	private int realTimeDifferenceInSeconds;

	/**
	 * Parameter order differs from field order: arrivalTime comes before stationId, and the
	 * real-time difference comes before the real-time flag. Callers passing adjacent ints must
	 * keep that sequence.
	 */
	public PearlChainListItem(String title, String subtitle, int arrivalTime, int stationId, int stationType, int nearbyStationRadius, boolean stationHasCompleteSchedule, Drawable imageDrawable, String stationReferenceId, int realTimeDifferenceInSeconds, boolean realTime) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.arrivalTime = arrivalTime;
		this.stationId = stationId;
		this.stationType = stationType;
		this.nearbyStationRadius = nearbyStationRadius;
		this.hasCompleteSchedule = stationHasCompleteSchedule;
		this.imageDrawable = imageDrawable;
		this.stationReferenceId = stationReferenceId;
		this.realTimeDifferenceInSeconds = realTimeDifferenceInSeconds;
		this.realTime = realTime;
	}

	public int getStationId() {
		return stationId;
	}
	
	public int getNearbyStationRadius() {
		return nearbyStationRadius;
	}

	public int getArrivalTime() {
		return arrivalTime;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public void setStationType(int stationType) {
		this.stationType = stationType;
	}
	
	public int getStationType() {
		return stationType;
	}
	
	public boolean hasCompleteSchedule() {
		return hasCompleteSchedule;
	}
	
	public Drawable getImageDrawable() {
		return imageDrawable;
	}
	
	public void setImageDrawable(Drawable imageDrawable) {
		this.imageDrawable = imageDrawable;
	}
	
	public String getStationReferenceId() {
		return stationReferenceId;
	}
	
	public int getRealTimeDifferenceInSeconds() {
		return realTimeDifferenceInSeconds;
	}
	
	public boolean isRealTime() {
		return realTime;
	}

}
