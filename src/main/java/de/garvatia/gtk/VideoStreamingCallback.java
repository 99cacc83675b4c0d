/*
 * Starts playback on the activity's video view once a fade-in reports done; any throwable from
 * start is printed and dropped.
 */
package de.garvatia.gtk;

import de.garvatia.gtk.listener.FadeInDoneListener;

final class VideoStreamingCallback implements FadeInDoneListener {
	
	private final VideoStreamingActivity activity;
	
	VideoStreamingCallback(final VideoStreamingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onFadeInDone() {
		try {
			activity.views.videoView.start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
