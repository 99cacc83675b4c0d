package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' SettingsClient (play-services-location needs the Play
 * services app of a device): checks with Android's LocationManager that the provider of every
 * request is enabled; if one is not, the task fails with an exception whose resolution opens the
 * system location settings.
 */
public class SettingsClient {

    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.requests) {
            if (!locationManager.isProviderEnabled(locationRequest.provider())) {
                // Opens the system location settings, unlike Play services' in-app dialog to turn
                // location on.
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                return Task.forException(new ResolvableApiException(
                        PendingIntent.getActivity(activity, 0, settings, PendingIntent.FLAG_IMMUTABLE)));
            }
        }
        return Task.forResult(new LocationSettingsResponse());
    }
}
