package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): each sent hit, merged with the
 * values set on the tracker (the screen name), is kept in order instead of going over the network;
 * {@link #getSentHits()} shows them.
 */
public class Tracker {
    private final Map<String, String> values = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                hit.put(e.getKey(), e.getValue());
            }
        }
        hit.putAll(params);
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    /** Nothing is reported from here, so the three switches change nothing. */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    /** The hits sent so far, oldest first (stand-in only). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
