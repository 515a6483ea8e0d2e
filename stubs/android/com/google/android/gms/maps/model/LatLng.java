package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services map's LatLng (which can't be had here), keeping only the
 * members this app calls: a point in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Stored as given; the real LatLng clamps latitude to ±90 and wraps longitude into ±180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
