/*
 * Stand-in for com.google.android.gms.maps.UiSettings from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here; the setters store their values, read back through the is...Enabled getters. Everything
 * starts enabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    /** Sets every gesture flag this stand-in keeps (zoom and rotate). */
    public void setAllGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
