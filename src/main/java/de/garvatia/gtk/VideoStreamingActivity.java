/*
 * Plays a video stream from the URL in "VIDEO_STREAMING_URL", with a MediaController for playback
 * controls. When both "VIDEO_STREAMING_TITLE" and "VIDEO_STREAMING_SUBTITLE" extras are present, a
 * FadeInView shows them and gets a VideoStreamingCallback as its fade-in-done listener. Otherwise
 * playback starts at once. A VideoCompletionListener is registered in both cases, and without a
 * URL no view is configured.
 */
package de.garvatia.gtk;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;
import de.garvatia.gtk.movieplayer.FadeInView;

public class VideoStreamingActivity extends BaseActivity {
	
	// contains all movie view instances for the streaming activity
	static final class PlayerViews{
		/**
		 * Both view fields are filled once in onCreate, right after the layout is set.
		 */
		VideoView videoView;
		FadeInView fadeInView;
		
		/**
		 * The private constructor still lets the enclosing activity create the holder, while other
		 * classes cannot.
		 */
		private PlayerViews(){}
	}
	
	PlayerViews views;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			this.setContentView(R.layout.video_streaming_layout);
			
			views = new PlayerViews();
			
			views.videoView = (VideoView) findViewById(R.id.streamingVideoView);
			views.fadeInView = (FadeInView) findViewById(R.id.fadeInView);
			
			// With no URL extra the views are looked up but left unconfigured and hidden state
			// untouched.
			final String streamingUrl = this.getIntent().getStringExtra("VIDEO_STREAMING_URL");
			
			if (streamingUrl != null) {
				// video uri for streaming player
				final Uri videoUri = Uri.parse(streamingUrl);
				
				// config video view
				views.videoView.setVideoURI(videoUri);
				MediaController mediaController = new MediaController(this);
		        views.videoView.setMediaController(mediaController);
		        
		        // config callbacks and display of fade in
		        if(getIntent().hasExtra("VIDEO_STREAMING_TITLE")&&getIntent().hasExtra("VIDEO_STREAMING_SUBTITLE")){
					views.fadeInView.setVisibility(View.VISIBLE);
					views.fadeInView.setTitle(getIntent().getStringExtra("VIDEO_STREAMING_TITLE"));
					views.fadeInView.setSubTitle(getIntent().getStringExtra("VIDEO_STREAMING_SUBTITLE"));
					views.fadeInView.setOnFadeInDoneListener(new VideoStreamingCallback(this));
				}else{
					// The video is started here only when no title pair is given; the fade-in
					// branch does not call start.
					views.videoView.start();
				}
		        // The completion listener is registered whichever branch ran above.
		        views.videoView.setOnCompletionListener(new VideoCompletionListener(this));
			}
			
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override protected void onDestroy() {
		try {
			super.onDestroy();
			
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
}
