/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here; it holds the target and zoom it was made with, readable through the stand-in-only getters.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Stand-in only. */
    public LatLng getTarget() {
        return target;
    }

    /** Stand-in only. */
    public float getZoom() {
        return zoom;
    }
}
