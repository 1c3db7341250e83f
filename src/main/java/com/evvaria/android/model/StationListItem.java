/*
 * Station row that stores the station name as its title and the place as its subtitle, along with
 * a line icon, nearby radius, reference id, schedule and coordinates. The display helpers join
 * place and name in different orders. The static generateReferenceId builds an id from a numeric
 * external id: a schema prefix, zero padding, then a Luhn-named check step.
 */
package com.evvaria.android.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.evvaria.android.util.LuhnChecksum;

public class StationListItem extends ListItemWithImageAndSubtitle {

	private static final String REFERENCE_ID_DIDOK = "DI-";

	private String lineIconDescription;
	private int nearbyStationRadius = 0;
	private String referenceId;
	private boolean hasCompleteSchedule;
	private BasicSchedule schedule;
	private double latitude;
	private double longitude;

	public StationListItem(int id, String name, String place, Drawable lineIconDrawable, String lineIconDescription, int nearbyStationRadius, boolean hasCompleteSchedule, String referenceId, BasicSchedule schedule, double latitude, double longitude) {
		super(id, name, place, lineIconDrawable);
		this.lineIconDescription = lineIconDescription;
		this.nearbyStationRadius = nearbyStationRadius;
		this.hasCompleteSchedule = hasCompleteSchedule;
		this.referenceId = referenceId;
		this.schedule = schedule;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getLineIconDescription() {
		return lineIconDescription;
	}

	public int getNearbyStationRadius() {
		return nearbyStationRadius;
	}

	public boolean hasCompleteSchedule() {
		return hasCompleteSchedule;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public BasicSchedule getSchedule() {
		return schedule;
	}

	public String getName() {
		return getTitle();
	}

	public String getPlace() {
		return getSubtitle();
	}

	public String getDisplayName(String currentStationPlace) {
		String place = getPlace();
		String name = getName();
		// The place is joined only when it is non-empty and different from the name; when it
		// equals currentStationPlace, it is emptied before the join.
		if (!TextUtils.isEmpty(place) && !place.equals(name)) {
			StringBuilder builder = new StringBuilder();
			if (place.equals(currentStationPlace)) {
				place = "";
			}
			name = builder.append(place).append(", ").append(name).toString();
		}
		return name;
	}

	public String getDisplayName() {
		String place = getPlace();
		String name = getName();
		if (!TextUtils.isEmpty(place) && !place.equals(name)) {
			// Place "Bern" and name "Bahnhof" give "Bern, Bahnhof"; a place equal to the name is
			// left out.
			name = place + ", " + name;
		}
		return name;
	}

	public String getDisplayNameWithStationFirst() {
		String place = getPlace();
		String name = getName();
		// Unlike getDisplayName, a place equal to the name is still appended, so "Bern" and "Bern"
		// give "Bern, Bern".
		if (!TextUtils.isEmpty(place)) {
			name = name + ", " + place;
		}
		return name;
	}
	
	public GeoPoint getLocation() {
		// Builds a new point on each call, without elevation.
		return new GeoPoint(latitude, longitude);
	}

	@Override
	public String toString() {
		return getSubtitle() + ", " + getTitle();
	}

	public static String generateReferenceId(String stationExternalId) {
		return generateReferenceId(stationExternalId, REFERENCE_ID_DIDOK);
	}

	public static String generateReferenceId(String stationExternalId, String schema) {
		boolean parsableToInteger;
		// Integer.parseInt also throws NumberFormatException for null, non-digits and values
		// outside int range, and all of those cases return an empty string.
		try {
			Integer.parseInt(stationExternalId);
			parsableToInteger = true;
		} catch (NumberFormatException e) {
			parsableToInteger = false;
		}
		StringBuffer result = new StringBuffer();
		if (parsableToInteger) {
			// Schema prefix, zero padding up to nine digits, then the Luhn check value
			int externalIdLength = stationExternalId.length();
			int maxLength = 9;
			// For "1234567" (7 digits), two zeros follow the schema. Ids of 9 or more digits get
			// no padding, because the count is zero or negative and the loop never runs.
			int numberOfHeadZeros = maxLength - externalIdLength;
			result.append(schema);
			for (int i = 0; i < numberOfHeadZeros; i++) {
				result.append("0");
			}
			// Appends whatever LuhnChecksum.generateDigit returns for the unpadded id.
			result.append(LuhnChecksum.generateDigit(stationExternalId));
		}
		return result.toString();
	}

}
