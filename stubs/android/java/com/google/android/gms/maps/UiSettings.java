/*
 * Stand-in for com.google.android.gms.maps.UiSettings from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only the setters com.zalmelix.studentportal.Map
 * calls are here; with nothing drawn, they have nothing to change.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
