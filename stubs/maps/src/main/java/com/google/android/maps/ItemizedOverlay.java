/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a map renderer is not
 * rebuilt here. Draws one marker per item at its point and hands a tap on a marker to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so that its centre lies on the item's point.
     */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Takes the items from size() and createItem(int); call it after every change of the items.
     */
    protected final void populate() {
        items.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Point pixel = new Point();
        for (Item item : items) {
            mapView.toPixels(item.getPoint(), pixel);
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Finds the topmost item whose marker covers the tapped point and passes its index to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.toPixels(point, null);
        Point pixel = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            mapView.toPixels(item.getPoint(), pixel);
            if (markerOf(item).getBounds().contains(tap.x - pixel.x, tap.y - pixel.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
