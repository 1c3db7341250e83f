/*
 * Holds the pins for a MapView and shows a popup view for the pin that is tapped. Items live in
 * mOverlays, which createItem and size expose to ItemizedOverlay, and populate must run after each
 * change to that list. A tap calls displayItem, which inflates a popup anchored at the pin, tags
 * its clickable area with the item index and, unless the map is static, pans to the pin. onClick
 * then uses that index to start the item's intent. onTouchEvent removes the popup when a touch
 * ends without the map center having moved since it was last recorded.
 */
package com.evvaria.android.ui.locateme.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.evvaria.android.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MapOverlayLayer extends ItemizedOverlay<MapOverlayItem> implements
		View.OnClickListener {
	private Context context;
	private GeoPoint currentMapCenter;

	/**
	 * The list indexes are the ones ItemizedOverlay passes to createItem and onTap, and
	 * displayItem stores them as view ids.
	 */
	private ArrayList<MapOverlayItem> mOverlays = new ArrayList<MapOverlayItem>();
	private MapView mapView;

	/**
	 * When true, drags are cancelled and tapped pins are not panned to.
	 */
	private boolean staticMap = false;

	public MapOverlayLayer(Context context, MapView mapView,
			Drawable defaultMarker) {
		super(boundCenter(defaultMarker));
		this.context = context;
		this.mapView = mapView;
		this.currentMapCenter = mapView.getMapCenter();
	}

	public MapOverlayLayer(Context context, MapView mapView,
			Drawable defaultMarker, boolean staticMap) {
		this(context, mapView, defaultMarker);
		this.staticMap = staticMap;
	}

	@Override
	protected MapOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(MapOverlayItem overlay) {
		Drawable marker = overlay.getMarker(0);
		if (marker != null) {
			// A custom marker gets its bounds centered on the point, like the default marker
			// passed to super. Items without their own marker use that default.
			marker = boundCenter(marker);
			overlay.setMarker(marker);
		}

		mOverlays.add(overlay);
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// call to super is necessary for draw pins
		super.draw(canvas, mapView, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// On a static map a drag is turned into a cancel, so the map does not pan.
		if (event.getAction() == MotionEvent.ACTION_MOVE && staticMap) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A touch that ends with the center unchanged counts as a tap on the map and closes
			// any popup. The center is recorded again in either case, and returning false still
			// lets the map and onTap handle the event.
			if (mapCenterUnchanged()) {
				mapView.removeAllViews();
			}
			this.currentMapCenter = this.mapView.getMapCenter();
		}
		return false;
	}

	private boolean mapCenterUnchanged() {
		boolean centerUnchanged = false;
		if (currentMapCenter != null) {
			GeoPoint mapGeoPoint = mapView.getMapCenter();
			// Compares integer microdegree coordinates exactly, so a pan of even one unit counts
			// as a change. A null recorded center also counts as a change.
			if (currentMapCenter.getLatitudeE6() == mapGeoPoint.getLatitudeE6()
					&& currentMapCenter.getLongitudeE6() == mapGeoPoint
							.getLongitudeE6()) {
				centerUnchanged = true;
			}
		}
		return centerUnchanged;
	}

	@Override
	protected boolean onTap(int index) {
		boolean result;
		if (context != null && mapView != null) {
			displayItem(index);
			result = true;
		} else {
			result = super.onTap(index);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		int index = v.getId();
		// The clicked view's id was set to the item index in displayItem. Ids outside the list are
		// ignored.
		if (index >= 0 && index < mOverlays.size()) {
			MapOverlayItem item = mOverlays.get(index);
			Intent intent = item.getIntent();
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	public void displayItem(int index) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.map_popup, null);

		MapOverlayItem item = mOverlays.get(index);
		TextView title = (TextView) view.findViewById(R.id.map_popup_title);
		title.setText(item.getTitle());

		TextView description = (TextView) view
				.findViewById(R.id.map_popup_description);
		// A null snippet, as left by the constructors that take none, hides the description line.
		if (item.getSnippet() != null) {
			description.setText(item.getSnippet());
		} else {
			description.setVisibility(View.GONE);
		}
		ImageView rightImage = (ImageView) view
				.findViewById(R.id.map_popup_arrow);
		Intent intent = item.getIntent();
		if (intent == null) {
			rightImage.setVisibility(View.GONE);
		}

		int imageId = item.getLeftImageId();
		ImageView imageView = (ImageView) view
				.findViewById(R.id.map_popup_image);
		// The default -1 leaves the image view as inflated; only positive resource ids are loaded
		// and shown.
		if (imageId > 0) {
			imageView.setImageDrawable(context.getResources().getDrawable(
					imageId));
			imageView.setVisibility(View.VISIBLE);
		}

		GeoPoint gp = item.getPoint();
		MapView.LayoutParams layoutParams = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, gp, MapView.LayoutParams.BOTTOM_CENTER);

		// Clearing all child views first keeps at most one popup on the map.
		mapView.removeAllViews();
		mapView.addView(view, layoutParams);

		View titleAndDescriptionLayout = view
				.findViewById(R.id.map_popup_layout);
		// Storing the item index in the view id is what lets onClick find the item.
		titleAndDescriptionLayout.setId(index);
		titleAndDescriptionLayout.setOnClickListener(this);

		mapView.postInvalidate();

		if (!staticMap) {
			mapView.getController().animateTo(gp);
			// Recording the pin as the center means a later touch-up with no further pan counts as
			// unchanged and closes the popup.
			currentMapCenter = gp;
		}

	}

	public void clearCurrentPositionOverlayItem() {
		for (Iterator<MapOverlayItem> iterator = mOverlays.iterator(); iterator
				.hasNext();) {
			MapOverlayItem item = iterator.next();
			// Removes each item that has its own marker set, while items drawn with the layer's
			// default marker remain.
			Drawable marker = item.getMarker(0);
			if (marker != null) {
				iterator.remove();
			}
		}
		populate();
	}

}
