/*
 * Starts the streaming activity with a URL in the "VIDEO_STREAMING_URL" extra. Through
 * Robolectric's ShadowVideoView it checks that the view was given exactly that URI and put into
 * the START state. Firing the completion listener by hand must then finish the activity.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.widget.VideoView;

import com.porsche.cn.goodtoknow.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The streaming player of the marketing clips, the connect services' and the voice assistant's videos. */
public class VideoStreamingTest extends AppTestCase {

    @Test
    public void streamingPlayerPlaysTheUrlAndClosesAtItsEnd() {
        String url = "http://cn-content.example/p/movies/911-2019.mp4";
        VideoStreamingActivity player = Robolectric.buildActivity(VideoStreamingActivity.class,
                new Intent(app(), VideoStreamingActivity.class).putExtra("VIDEO_STREAMING_URL", url)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.streamingVideoView));
        assertEquals(url, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The shadow plays no media, so the end of the clip is simulated by calling the registered
        // listener directly; the listener is passed null for its MediaPlayer argument.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
