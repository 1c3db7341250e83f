/*
 * Carries one map pin, fixed at construction, through intents and bundles by Android's Parcelable
 * protocol. writeToParcel writes the six fields in a set order, and CREATOR reads them back in
 * that same order into a new MapItem.
 */
package com.evvaria.android.ui.locateme.map;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvaria.android.core.MapsUtils;
import com.google.android.maps.GeoPoint;

/**
 * A pin for the map screens: name, optional description, WGS84 position, marker drawable (-1 for
 * the default pin) and an optional intent started from the pin's popup. Travels in intent extras.
 */
public class MapItem implements Parcelable {

    private final String name;
    private final String description;
    private final double latitude;
    private final double longitude;
    private final int marker;
    private final Intent intent;

    public MapItem(String name, String description, double latitude, double longitude, int marker, Intent intent) {
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.marker = marker;
        this.intent = intent;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMarker() {
        return marker;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Builds a new point from the stored degrees through MapsUtils on each call, and caches
     * nothing.
     */
    public GeoPoint getGeoPoint() {
        return MapsUtils.convertToGeoPoint(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. Swapping the two strings
        // or the two doubles would not fail; it would silently exchange their values.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(marker);
        dest.writeParcelable(intent, flags);
    }

    public static final Parcelable.Creator<MapItem> CREATOR = new Parcelable.Creator<MapItem>() {

        @Override
        public MapItem createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the reads follow the written order.
            // The intent is read with Intent's class loader so that the parcel can rebuild it.
            return new MapItem(source.readString(), source.readString(), source.readDouble(), source.readDouble(),
                    source.readInt(), (Intent) source.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };
}
