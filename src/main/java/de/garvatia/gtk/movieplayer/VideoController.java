/*
 * Implements an on-screen media controller for one clip, which is a window of clipStart to
 * clipStart + clipDuration ms inside a longer video. setAnchorView inflates the controls and binds
 * them, and setMediaPlayer supplies the PlayerControl they drive. show adds this view to the
 * anchor, starts the progress loop (handler message 2) and schedules auto-hide (message 1); hide
 * removes it and stops the loop. The seek bar and time labels are always relative to the clip
 * window, and positions are clamped to it. The details and next-clip boxes leave the player by
 * starting other activities and logging tracking events. Call setAnchorView and setMediaPlayer
 * before show, because show with a non-zero timeout queries the player directly.
 */
package de.garvatia.gtk.movieplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public final class VideoController extends FrameLayout {

	private Context context;
	private ViewGroup anchor;

	private View controllerView;

	private ImageButton pauseButton;
	private ImageButton fullScreenButton;
	private ImageButton rewindButton;
	private ImageButton forwardButton;
	private ImageButton prevClipButton;
	private ImageButton nextClipButton;

	private TextView durationText;
	private TextView currentTimeText;
	TextView topText;
	private TextView detailsText;
	private TextView nextClipText;

	LinearLayout topTextLayout;
	LinearLayout resumeLayout;
	LinearLayout detailsLayout;
	LinearLayout nextClipLayout;

	private ProgressBar seekBar;
	private boolean dragging;

	/**
	 * Clip window in player milliseconds; progress, times and seeking are all measured from
	 * clipStart and bounded by clipStart + clipDuration.
	 */
	private long clipStart;
	private long clipDuration;

	private MovieItem movieClip;
	String nextTitle;
	private String title;
	private String packageId;
	String link;
	private int mode;
	/**
	 * Passed on incremented by one when the next clip is opened.
	 */
	private int threadNumber;
	private String clipFile;

	private boolean fullScreen;

	private EventLogger tracker;

	/** Formatter for the time strings */
	StringBuilder formatBuilder;
	Formatter formatter;

	/**
	 * Constructor for empty calling
	 * 
	 * @param context
	 */
	private VideoController(Context context) {
		super(context);
		this.context = context;
		ready = true;
	}

	public VideoController(Context context, String packageId, String link, int mode, long clipStart, long clipDuration, String title, MovieItem movieClip,
			int threadNumber, String clipFile) {
		this(context);
		this.clipStart = clipStart;
		this.clipDuration = clipDuration;
		this.title = title;
		this.packageId = packageId;
		this.link = link;
		this.mode = mode;
		this.movieClip = movieClip;
		// nextTitle is null when there is no next clip.
		this.nextTitle = movieClip == null ? null : movieClip.title;
		this.threadNumber = threadNumber;
		this.clipFile = clipFile;
		tracker = EventLogger.getInstance();
	}

	private PlayerControl mediaPlayer;

	/**
	 * True while this view is added to the anchor; show sets it and hide clears it.
	 */
	boolean shown;

	private View.OnClickListener rootClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			try {
				// A tap hides the controls only while they are shown and playing; otherwise it
				// shows them for 2 s.
				if (shown && mediaPlayer.isPlaying())
					hide();
				else
					show(2000);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			try {
				Activity activity = (Activity) context;
				activity.onBackPressed();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			try {
				togglePlayPause();
				show(2000);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			try {
				VideoPlayerActivity vp = (VideoPlayerActivity) context;
				// if the device is in landscape mode
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Requests the opposite orientation, so fullScreen ends up true exactly when
					// landscape was requested.
					vp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					fullScreen = false;
				} else {
					vp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					fullScreen = true;
				}
				// lock the orientation
				vp.orientationLocked = true;
				show(2000);

				tracker.logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.FullScreen, TrackingConstants.TrackingTarget.PLAYER, TrackingConstants.EventLabel.FULL_SCREEN, "'\"packageid\":\"" + packageId
						+ "\",\"targetpath\":\"" + clipFile + "\"'");

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener nextClickListener;
	private View.OnClickListener prevClickListener;
	int layoutWidth;
	int topMargin;
	int bottomMargin;

	/**
	 * Holds the controller weakly so that pending delayed messages do not keep it alive. Message 1
	 * hides the controls; message 2 refreshes progress and re-queues itself.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<VideoController> reference;

		MessageHandler(VideoController view) {
			reference = new WeakReference<VideoController>(view);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			int pos;
			VideoController view = reference.get();

			if (view == null || view.mediaPlayer == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				view.hide();
				break;
			case 2:
				pos = view.updateProgress();
				if (!view.dragging && view.shown && view.mediaPlayer.isPlaying()) {
					msg = obtainMessage(2);
					// Aligns the next update to the next 50 ms step of the position, e.g. pos 1230
					// gives 1230 % 50 = 30 and a delay of 20 ms. The loop stops once dragging
					// starts, the controls are hidden or playback pauses.
					sendMessageDelayed(msg, (50 - (pos % 50)));
				}
				break;
			}
		}
	}

	private Handler handler = new MessageHandler(this);

	private boolean ready;

	/**
	 * Looks up every control in the freshly inflated root and wires it; setAnchorView runs this
	 * again on each re-inflation.
	 */
	private void bindViews(View root) {
		if (root != null) {
			root.setOnClickListener(rootClickListener);
		}

		topText = (TextView) root.findViewById(R.id.top_text);
		// mode 1337 shows no title
		if (topText != null && mode != 1337) {
			topText.setText(title);
		}

		pauseButton = (ImageButton) root.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseClickListener);
		}

		fullScreenButton = (ImageButton) root.findViewById(R.id.fullscreen);
		if (fullScreenButton != null) {
			fullScreenButton.requestFocus();
			fullScreenButton.setOnClickListener(fullScreenClickListener);
		}

		seekBar = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
		if (seekBar != null) {
			if (seekBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) seekBar;
				seeker.setOnSeekBarChangeListener(seekListener);
			}
			// With max 1000, progress is in thousandths of the clip duration.
			seekBar.setMax(1000);
		}

		durationText = (TextView) root.findViewById(R.id.time);
		currentTimeText = (TextView) root.findViewById(R.id.time_current);

		topTextLayout = (LinearLayout) root.findViewById(R.id.top_text_layout);

		resumeLayout = (LinearLayout) root.findViewById(R.id.layout_video_resume);

		Activity act = (Activity) context;
		// Sizes derive from the shorter display side, e.g. 1080 gives a width of 981, a top margin
		// of 216 and a bottom margin of 36.
		layoutWidth = (int) (Math.min(act.getWindowManager().getDefaultDisplay().getWidth(), act.getWindowManager().getDefaultDisplay().getHeight()) / 1.1);
		topMargin = (int) (Math.min(act.getWindowManager().getDefaultDisplay().getWidth(), act.getWindowManager().getDefaultDisplay().getHeight()) / 5);
		bottomMargin = (int) (Math.min(act.getWindowManager().getDefaultDisplay().getWidth(), act.getWindowManager().getDefaultDisplay().getHeight()) / 30);

		detailsLayout = (LinearLayout) root.findViewById(R.id.layout_video_details);
		if (detailsLayout != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, topMargin, 0, bottomMargin);
			detailsLayout.setLayoutParams(lp);

			detailsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View vi) {
					try {
						VideoPlayerActivity vp = (VideoPlayerActivity) context;
						Intent intent;
						if(GTKApp.isTablet()){
							intent = new Intent(vi.getContext(), ContentAreaActivity.class);
						}else{
							intent = new Intent(vi.getContext(), ContentViewActivity.class);
						}
						intent.putExtra("CONTENT_TITLE", title);
						intent.putExtra("CONTENT_FILE", link);
						// deactivate VideoPlayerActivity
						vp.active = false;
						vp.startActivity(intent);
						tracker.logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.PLAYER, TrackingConstants.EventLabel.CLIP_LINK, "'\"packageid\":\"" + packageId
								+ "\",\"vidfile\":\"" + clipFile + "\",\"cliptitle\":\"" + title + "\",\"targetpath\":\"" + link + "\"'");

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			// hide the details when there is no link
			if (StringUtils.isBlank(link)) {
				detailsLayout.setVisibility(View.GONE);
			}
		}

		nextClipLayout = (LinearLayout) root.findViewById(R.id.layout_next_clip);
		if (nextClipLayout != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			// When the details box is gone, the next-clip box takes the large top margin so it
			// sits at the same height; otherwise it keeps a small gap below the details.
			if (StringUtils.isBlank(link)) {
				lp.setMargins(0, topMargin, 0, 0);
			} else {
				lp.setMargins(0, bottomMargin, 0, 0);
			}
			nextClipLayout.setLayoutParams(lp);

			nextClipLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View vi) {
					try {
						VideoPlayerActivity vp = (VideoPlayerActivity) context;
						// Replaces this player with a new one for the next clip, passing the
						// package, clip, incremented thread number and current display rotation.
						vp.finish();
						Intent videoPlayerActivity = new Intent(vi.getContext(), VideoPlayerActivity.class);
						videoPlayerActivity.putExtra("package", packageId);
						videoPlayerActivity.putExtra("pgMovieClip", movieClip);
						videoPlayerActivity.putExtra("threadNumber", (threadNumber + 1));
						videoPlayerActivity.putExtra("rotation", vp.getWindowManager().getDefaultDisplay().getRotation());
						// The opener title and subtitle (current title and next clip title) are
						// added only when the next clip has needsDuration set.
						if (movieClip.needsDuration && movieClip != null) {
							videoPlayerActivity.putExtra("VIDEO_OPENER_TITLE", title);
							videoPlayerActivity.putExtra("VIDEO_OPENER_SUBTITLE", movieClip.title);
						}
						// deactivate VideoPlayerActivity
						vp.active = false;
						vp.startActivity(videoPlayerActivity);
						tracker.logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.PLAYER, TrackingConstants.EventLabel.CLIP_LINK, "'\"packageid\":\"" + packageId
								+ "\",\"link\":\"" + link + "\",\"vidfile\":\"" + clipFile + "\",\"cliptitle\":\"" + title + "\"'");

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			// hide when there is no next clip
			if (movieClip == null) {
				nextClipLayout.setVisibility(View.GONE);
			}
		}

		detailsText = (TextView) root.findViewById(R.id.details_text);
		if (detailsText != null)
			detailsText.setText(getResources().getString(R.string.details));

		nextClipText = (TextView) root.findViewById(R.id.next_clip_text);
		if (nextClipText != null) {
			if (movieClip != null) {
				nextClipText.setText(getResources().getString(R.string.next_clip) + ": " + movieClip.title);
			}
		}

		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		// Clip navigation buttons are enabled only when a matching listener exists.
		if (prevClipButton != null) {
			prevClipButton.setOnClickListener(prevClickListener);
			prevClipButton.setEnabled(prevClickListener != null);
		}

		if (nextClipButton != null) {
			nextClipButton.setOnClickListener(nextClickListener);
			nextClipButton.setEnabled(nextClickListener != null);
		}
	}

	/**
	 * Splits milliseconds into h:mm:ss, or mm:ss under one hour, e.g. 3725000 gives 1:02:05 and
	 * 65000 gives 01:05. The shared builder is cleared first because the formatter appends to it.
	 */
	private String formatTime(int timeMs) {
		int seconds = (timeMs / 1000) % 60;
		int minutes = ((timeMs / 1000) / 60) % 60;
		int hours = (timeMs / 1000) / 3600;
		formatBuilder.setLength(0);
		return (hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds) : formatter.format("%02d:%02d", minutes, seconds)).toString();
	}

	/**
	 * Returns the clamped player position in ms. With no player, or during a drag, it returns
	 * clipStart without touching the views, so the text set while dragging stays. Example:
	 * clipStart 10000, clipDuration 60000 and position 40000 give progress 1000 * 30000 / 60000 =
	 * 500, current 00:30 and total 01:00.
	 */
	private int updateProgress() {
		if (mediaPlayer == null || dragging) {
			return (int) clipStart;
		}
		int position = mediaPlayer.getCurrentPosition();
		// overwrite position if out of bounds
		if (position < clipStart) {
			position = (int) clipStart;
		} else if (position > (clipStart + clipDuration)) {
			position = (int) (clipStart + clipDuration);
		}
		if (seekBar != null) {
			// A zero duration leaves the bar unchanged instead of dividing by zero.
			if (clipDuration > 0) {
				// use long to avoid overflow
				long pos = 1000L * (position - clipStart) / clipDuration;
				seekBar.setProgress((int) pos);
			}
		}
		if (durationText != null)
			durationText.setText(formatTime((int) clipDuration));
		if (currentTimeText != null)
			currentTimeText.setText(formatTime(position - (int) clipStart));
		return position;
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (mediaPlayer == null) {
				return;
			}
			// updateProgress also moves the bar through setProgress; ignoring those calls keeps
			// programmatic updates from seeking.
			if (!fromuser) {
				return;
			}
			// Maps the bar back into the clip window, e.g. progress 250 of 1000 with clipStart
			// 10000 and duration 60000 seeks to 10000 + 15000 = 25000 ms.
			long newposition = clipStart + (long) (Double.valueOf(String.valueOf(progress)) / Double.valueOf(String.valueOf(bar.getMax())) * clipDuration);
			mediaPlayer.seekTo(Integer.valueOf(String.valueOf(newposition)));
			if (currentTimeText != null)
				currentTimeText.setText(formatTime((int) (newposition - clipStart)));
		}

		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the controls up while dragging, and removing pending
			// message 2 stops the loop from moving the thumb under the finger.
			show(3600000);
			dragging = true;
			handler.removeMessages(2);
			Log.v("VideoControllerView", "onStartTrackingTouch()");
		}

		public void onStopTrackingTouch(SeekBar bar) {
			dragging = false;
			Log.v("VideoControllerView", "onStopTrackingTouch()");
			updateProgress();
			updatePauseButton();
			show(2000);
			// Restarts the progress loop at once, since it was stopped when the drag began.
			handler.sendEmptyMessage(2);
		}
	};

	private void togglePlayPause() {
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			// At or past the clip end, playback restarts from clipStart, e.g. position 70000 with
			// a window of 10000 + 60000.
			if (mediaPlayer.getCurrentPosition() >= clipStart + clipDuration) {
				mediaPlayer.seekTo(Integer.valueOf(String.valueOf(clipStart)));
			}
			mediaPlayer.start();
		}
		updatePauseButton();
	}

	public void hide() {
		if (anchor == null) {
			return;
		}
		// If removal throws IllegalArgumentException, only a warning is logged; shown is cleared
		// either way.
		try {
			anchor.removeView(this);
			handler.removeMessages(2);
		} catch (IllegalArgumentException ex) {
			Log.w("VideoControllerView", "MediaController already removed");
		}
		shown = false;
	}

	public void show(int timeout) {
		// Adds itself only once; later calls just refresh the icons and timers.
		if (!shown && anchor != null) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			anchor.addView(this, frameParams);
			shown = true;
		}
		updatePauseButton();
		updateFullScreenButton();
		handler.sendEmptyMessage(2);
		// cause the progress bar to be updated even if shown
		// was already true. This happens, for example, if we're
		// paused with the progress bar showing the user hits play.
		Message msg = handler.obtainMessage(1);
		// A timeout of 0 leaves any pending hide as it is. Otherwise it replaces the pending hide,
		// and a new one is queued only while playing, so paused controls stay visible.
		if (timeout != 0) {
			handler.removeMessages(1);
			if (mediaPlayer.isPlaying())
				handler.sendMessageDelayed(msg, timeout);
		}
	}

	public void updatePauseButton() {
		// Both views exist only after setAnchorView has inflated the controls.
		if (controllerView == null || pauseButton == null) {
			return;
		}
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			pauseButton.setImageResource(R.drawable.vcpause_focus);
		} else {
			pauseButton.setImageResource(R.drawable.vcplay_focus);
		}
	}

	public void updateFullScreenButton() {
		if (controllerView == null || fullScreenButton == null) {
			return;
		}
		if (mediaPlayer == null) {
			return;
		}
		if (fullScreen) {
			fullScreenButton.setImageResource(R.drawable.vcminimize_focus);
		} else {
			fullScreenButton.setImageResource(R.drawable.vcmaximize_focus);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(2000);
		// Returning false lets the trackball event continue to other handlers.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Without a player every key is consumed, including back.
		if (mediaPlayer == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// True only for the first down event of a press, so key repeats and releases do not toggle
		// again.
		final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayPause();
				show(2000);
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePauseButton();
				show(2000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePauseButton();
				show(2000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys pass through without showing the controls.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and menu only hide the controls and are consumed here.
			if (uniqueDown) {
				hide();
			}
			return true;
		}
		// Any other key shows the controls and is then dispatched normally.
		show(2000);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onFinishInflate() {
		// controllerView is set only by setAnchorView, so XML inflation alone does not bind
		// anything.
		if (controllerView != null) {
			bindViews(controllerView);
		}
		super.onFinishInflate();
	}

	public void setAnchorView(ViewGroup view) {
		anchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// Drops the old controls, then inflates and binds new ones, which re-reads the display
		// size and re-applies the title, links and listeners.
		removeAllViews();
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		controllerView = inflate.inflate(R.layout.media_controller, this, false);
		bindViews(controllerView);
		addView(controllerView, frameParams);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if (forwardButton != null) {
			forwardButton.setEnabled(enabled);
		}
		if (prevClipButton != null) {
			// Clip navigation stays disabled without a listener, even when enabled is true.
			prevClipButton.setEnabled(enabled && prevClickListener != null);
		}
		if (nextClipButton != null) {
			nextClipButton.setEnabled(enabled && nextClickListener != null);
		}
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * Brings progress, times and both icons up to date, e.g. once playback stopped at the clip end.
	 */
	public void refresh() {
		updateProgress();
		updatePauseButton();
		updateFullScreenButton();
	}

	/**
	 * Inflates and binds the controls anew, so sizes follow the new configuration after a rotation.
	 */
	public void updateLayout() {
		// Reuses the anchor from the last setAnchorView call, so that call must have come first.
		setAnchorView(anchor);
		refresh();
	}

	// flag the video if flagged as fullscreen
	public void setFlagFullScreen(Boolean flag) {
		this.fullScreen = flag;
	}

	/**
	 * The player operations the controller needs; positions are in the same milliseconds as
	 * clipStart and clipDuration.
	 */
	public interface PlayerControl {
		void start();

		void seekTo(int pos);

		void pause();

		int getCurrentPosition();

		boolean isPlaying();
	}

	public void setMediaPlayer(PlayerControl player) {
		// The icons refresh here only if the controls are already bound.
		mediaPlayer = player;
		updatePauseButton();
		updateFullScreenButton();
	}
}
