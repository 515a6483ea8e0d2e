package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Play services map's Marker (which can't be had here), keeping only the
 * members this app calls. It keeps what it was added with; the stand-in map makes each marker as a
 * subclass that carries out remove and showInfoWindow on that map.
 */
public abstract class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    protected Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Takes the marker off its map. */
    public abstract void remove();

    /** Shows the marker's info window on its map, in place of any other. */
    public abstract void showInfoWindow();
}
