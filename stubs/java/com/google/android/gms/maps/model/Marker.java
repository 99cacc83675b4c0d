package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (play-services-maps, served only for androidx): a marker on a
 * GoogleMap with the position and icon it was added with.
 */
public final class Marker {

    private final LatLng position;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }
}
