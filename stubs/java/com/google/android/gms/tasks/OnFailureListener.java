package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnFailureListener (play-services-tasks, part of the Play
 * services set the app cannot use here): told the exception of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
