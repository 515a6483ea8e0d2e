package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services map's BitmapDescriptorFactory (which can't be had here),
 * keeping only the members this app calls.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
