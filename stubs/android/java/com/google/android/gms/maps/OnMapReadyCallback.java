/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
