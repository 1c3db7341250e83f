/*
 * Station model built on StationListItem, which it fills from the parsed id, name, place and x/y
 * coordinates, with fixed defaults for the rest.
 */
package com.evvaria.android.station.model;

import com.evvaria.android.model.StationListItem;

public class Station extends StationListItem {

	private final int modelId = 1;

	public Station(String id, String type, String name, String place, String coordinatesType, 
			double x, double y) {
		super(0, name, place, null, null, 0, true, id, null, x, y);
	}

	@Override
	public String toString(){
		// Renders as "name, place", for example "Central, Downtown".
		return getName() + ", " + getPlace();
	}

	public int getModelId() {
		return modelId;
	}
}
