/*
 * Stand-in for com.google.android.gms.maps.model.Marker from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here: what addMarker answers; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
