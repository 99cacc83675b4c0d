package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps, served only for androidx):
 * told the GoogleMap of a SupportMapFragment once it is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
