/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor from Google Maps
 * (com.google.android.gms:play-services-maps), because the real map draws through Google Play
 * services, a host program this machine lacks. Only what com.zalmelix.studentportal.Map uses is
 * here; it keeps the resource id it was made from, readable through the stand-in-only
 * getResourceId().
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
