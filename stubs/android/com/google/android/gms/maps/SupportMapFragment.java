package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Play services SupportMapFragment (which can't be had here), keeping only
 * the members this app calls. Its view is the stand-in map's plain view; the map lives as long as
 * the fragment, so it is there before and after the view.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createView(inflater.getContext());
    }

    /**
     * The real getMap may give null before the map is ready; never here.
     */
    public GoogleMap getMap() {
        return map;
    }
}
