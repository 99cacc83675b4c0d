/*
 * Click handler for a video entry: it removes the last chat item from the activity reached through
 * the task, then starts the streaming activity with the video URL in the VIDEO_STREAMING_URL
 * extra.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.view.View;

import de.garvatia.cui.bean.ResponseHolderVideo;

final class VideoClickListener implements View.OnClickListener {

    private final VoiceAssistantActivity.LoadVideoTask task;
    private final ResponseHolderVideo video;

    VideoClickListener(final VoiceAssistantActivity.LoadVideoTask theTask, ResponseHolderVideo theVideo) {
        task = theTask;
        video = theVideo;
    }

    @Override
    public final void onClick(final View v) {
        // The removal happens before the new activity is launched.
        task.outer.removeLastItem();
        Intent videoActivityIntent = new Intent(task.outer, VideoStreamingActivity.class);
        videoActivityIntent.putExtra("VIDEO_STREAMING_URL", video.getVideoUrl());
        task.outer.startActivity(videoActivityIntent);
    }
}
