/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a map renderer is not
 * rebuilt here. Moves and zooms its MapView; there is no animation.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Returns the zoom level set, kept within 1 and the map's maximum.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }
}
