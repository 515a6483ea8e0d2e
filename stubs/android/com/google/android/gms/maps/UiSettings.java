package com.google.android.gms.maps;

/**
 * Stand-in for the Google Play services map's UiSettings (which can't be had here), keeping only the
 * members this app calls. The plain map view has no gestures or zoom controls, so only the
 * my-location button setting has an effect.
 */
public final class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
