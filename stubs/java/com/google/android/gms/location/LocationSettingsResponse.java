package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationSettingsResponse (play-services-location needs the
 * Play services app of a device): the answer of a settings check that passed.
 */
public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
