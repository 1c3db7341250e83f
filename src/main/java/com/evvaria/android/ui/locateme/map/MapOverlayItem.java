/*
 * Map pin that also carries an optional Intent, started when its popup is clicked, and an optional
 * left image resource id for that popup. leftImageId stays -1 until it is set, and the popup shows
 * the image only for ids above zero.
 */
package com.evvaria.android.ui.locateme.map;

import android.content.Intent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapOverlayItem extends OverlayItem {

	private Intent intent;
	private int leftImageId = -1;

	public MapOverlayItem(GeoPoint point, String title) {
		super(point, title, null);
	}

	public MapOverlayItem(GeoPoint point, String title, Intent intent) {
		super(point, title, null);
		this.intent = intent;
	}

	public MapOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public MapOverlayItem(GeoPoint point, String title, String snippet, Intent intent) {
		super(point, title, snippet);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getLeftImageId() {
		return leftImageId;
	}

	public void setLeftImageId(int leftImageId) {
		this.leftImageId = leftImageId;
	}

}
