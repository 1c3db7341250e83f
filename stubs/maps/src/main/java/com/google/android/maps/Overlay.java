/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a map renderer is not
 * rebuilt here. A layer that MapView draws and hands touches and taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the overlay consumed the event.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /**
     * A tap at the given point. Returns true when the overlay handled it.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
