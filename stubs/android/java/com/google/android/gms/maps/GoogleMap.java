/*
 * Stand-in for com.google.android.gms.maps.GoogleMap from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here, plus getters (marked stand-in only) so a test can read the markers and camera it was
 * given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markerOptions = new ArrayList<>();
    private CameraUpdate lastCameraUpdate;

    GoogleMap() {
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        markerOptions.add(options);
        return new Marker();
    }

    public void animateCamera(CameraUpdate update) {
        lastCameraUpdate = update;
    }

    /** Stand-in only: the MarkerOptions given to addMarker, oldest first. */
    public List<MarkerOptions> getAddedMarkerOptions() {
        return Collections.unmodifiableList(markerOptions);
    }

    /** Stand-in only: the last CameraUpdate given to animateCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }
}
