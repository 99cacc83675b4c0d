package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnSuccessListener (play-services-tasks, part of the Play
 * services set the app cannot use here): told the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
