package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ResolvableApiException (play-services-base, part of the Play
 * services set the app cannot use here): a failure the user can resolve in the screen its
 * resolution opens.
 */
public class ResolvableApiException extends Exception {

    private final PendingIntent resolution;

    /**
     * Not an ApiException here, unlike Play services.
     */
    public ResolvableApiException(PendingIntent resolution) {
        super("RESOLUTION_REQUIRED");
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
