package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services map's BitmapDescriptor (which can't be had here): a marker
 * image, here the drawable resource it comes from.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource; read by the stand-in map to draw the marker. */
    public int getResourceId() {
        return resourceId;
    }
}
