package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps, served only for androidx): a
 * marker icon, either the default pin in a hue or a drawable resource.
 */
public final class BitmapDescriptor {

    public final float hue;
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
