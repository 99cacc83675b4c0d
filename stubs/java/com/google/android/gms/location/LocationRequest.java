package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * Stand-in for Google Play services' LocationRequest (play-services-location needs the Play
 * services app of a device): the wanted accuracy, which here picks the LocationManager provider.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Starts at 0; Play services starts at 102.
     */
    private int priority;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** High accuracy is satellite positioning; any other priority the network provider. */
    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
