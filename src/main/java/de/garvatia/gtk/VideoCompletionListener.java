package de.garvatia.gtk;

import android.media.MediaPlayer;

/**
 * Finishes the activity at completion of the playing video.
 */
final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    /**
     * Activity for streaming.
     */
    private final VideoStreamingActivity activity;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            activity for streaming
     */
    VideoCompletionListener(final VideoStreamingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Closes the streaming activity as soon as playback completes, so video end and screen
        // exit always happen together.
        this.activity.finish();
    }
}
