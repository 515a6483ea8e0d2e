package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's Fields (which can't be had here), keeping only the members this
 * app calls.
 */
public class Fields {

    /** The field name of custom dimension index, e.g. "&cd1" for 1. */
    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
