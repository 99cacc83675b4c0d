package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback (play-services-location needs the Play
 * services app of a device): told each new location.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
