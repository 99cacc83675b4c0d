/*
 * Tracks whether the display was last turned off or on, in two static flags, and on screen-off
 * hides the video surface of the activity it receives broadcasts in.
 */
package de.garvatia.gtk.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

/**
 * This receiver receives Intents from the system if the display turns on
 * /off
 *
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
	public static boolean screenOn;
	public static boolean screenOff;
	String tag = "de.garvatia.gtk.receivers.ScreenReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		try{
		// Both flags are cleared first, so at most one is true afterwards; any other action leaves
		// both false.
		screenOn = false;
		screenOff = false;
		
		// Works only when the receiving context is a VideoPlayerActivity; otherwise the cast
		// throws, is caught below, and both flags stay false.
		final VideoPlayerActivity videoPlayerView = (VideoPlayerActivity) context;
		
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.v(tag, "Screen turned off");
			videoPlayerView.viewHolder.surfaceView.setVisibility(View.GONE);
			screenOff = true;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.v(tag, "Screen turned on");
			screenOn = true;
		}
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
