package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for Google Analytics v3's Tracker (which can't be had here), keeping only the members
 * this app calls. It records nothing: fields set on it are not kept and hits are dropped.
 */
public class Tracker {

    public void set(String key, String value) {
    }

    /**
     * The library's Tracker queues this hit for sending; this stub drops it.
     */
    public void send(Map<String, String> params) {
    }
}
