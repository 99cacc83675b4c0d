/*
 * Plays one time span of a locally stored movie in a full-screen activity, pausing when the span
 * ends and then showing the playback controls. onCreate reads the clip from the launching intent
 * and configures a MediaPlayer, surfaceCreated attaches the display and prepares it, and
 * onPrepared builds the VideoController, the orientation listener and the caption popup, seeks,
 * and starts playback either at once or after an opener fade-in. A background PositionWatcher
 * polls the position every 100 ms while `active` is true, ends the clip and shows timed captions
 * on the UI thread. onStop saves the position and releases the player, and onRestart builds a
 * fresh player that is prepared again only when surfaceCreated runs.
 */
package de.garvatia.gtk.movieplayer;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.listener.FadeInDoneListener;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.RatedLabel;
import de.garvatia.gtk.movieplayer.VideoController.PlayerControl;
import de.garvatia.gtk.screen.ScreenStateReceiver;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The class implements PlayerControl so the VideoController can drive playback through start,
 * pause, seekTo and the position getters below, and implements Callback so preparation waits until
 * a drawing surface exists.
 */
public class VideoPlayerActivity extends Activity implements OnPreparedListener, Callback, PlayerControl
{
	public final class ViewHolder
	{
		public SurfaceView surfaceView;

		FrameLayout surfaceContainer;

		FadeInView fadeInView;
	}

	/**
	 * Log tag used for every log line in this class, including the watcher thread.
	 */
	String tag = "de.garvatia.gtk.movieplayer.VideoPlayerActivity";

	/**
	 * Loop condition for PositionWatcher; onPause clears it, and onPrepared and onResume set it
	 * again before a watcher is started.
	 */
	boolean active = true;

	MediaPlayer mediaPlayer;

	/**
	 * True from onPrepared until onStop releases the player; configuration changes and the watcher
	 * restart in onResume are handled only while it is set.
	 */
	private boolean prepared = false;

	/**
	 * Taken from the clip's number; the value 1337 skips showing the resume layout when the clip
	 * ends.
	 */
	private int clipType;

	private String clipTitle = "";

	/**
	 * Start of the span in milliseconds, converted from the clip's seconds, e.g. 12.5 s becomes
	 * 12500.
	 */
	private long clipStart = 0;

	/**
	 * Length of the span in milliseconds; onPrepared may shorten it to fit the real file duration.
	 */
	private long clipLength = 0;

	private String packageName = "";

	private MovieItem clip;

	private String clipDescription = "";

	/**
	 * Stays null when the activity was launched with the fromContent extra set to true.
	 */
	private MovieItem nextClip = null;

	private int threadNumber = 0;

	private int videoWidth, videoHeight;

	private int screenWidth;

	private int screenHeight;

	String fileName = "";

	VideoController controller;

	/**
	 * Minus one means a first start from clipStart; onStop stores the last position here so the
	 * next onPrepared seeks back to it and skips the length clamp.
	 */
	private int resumePosition = -1;

	/**
	 * When true, each completed seek shows the controller for 2000 ms.
	 */
	private Boolean showControls = true;

	OrientationEventListener orientationListener;

	/**
	 * The armed flags add hysteresis: the device must first be held within a start range before a
	 * later reading may request a new orientation. orientationLocked is reset to false after every
	 * handled configuration change.
	 */
	Boolean orientationLocked = false, landscapeArmed = false, portraitArmed = false;

	Thread watcher = null;

	/**
	 * Rotation passed in by the caller; 90 or 270 forces a landscape request in onCreate and makes
	 * the first orientation callback treat the screen as landscape before resetting it to zero.
	 */
	int rotation;

	/**
	 * Each label's score is a start time in seconds, and its caption stays on screen for 7 seconds
	 * from then.
	 */
	private List<RatedLabel> subtitles;

	BroadcastReceiver screenReceiver;

	PopupWindow subtitlePopup;

	CaptionView captionView;

	/**
	 * Polls the player from a background thread and posts every view change to the UI thread with
	 * runOnUiThread.
	 */
	private final class PositionWatcher extends Thread
	{

		@Override
		public final void run()
		{
			try
			{
				while (active)
				{
					sleep(100);
					final int position = mediaPlayer.getCurrentPosition();
					// The span ends at clipStart + clipLength; with a start of 12000 and a length
					// of 30000, the player pauses once the position reaches 42000. The loop keeps
					// running, so while the position stays there each tick pauses again and posts
					// this update again.
					if (position >= clipStart + clipLength)
					{
						mediaPlayer.pause();
						runOnUiThread(new Runnable()
						{
							@Override
							public final void run()
							{
								try
								{
									controller.refresh();
									controller.show(2000);
									// Clips of type 1337 only get the refreshed controller,
									// without the resume layout.
									if (clipType != 1337)
									{
										final VideoController videoController = controller;
										if (videoController.resumeLayout != null)
										{
											// push the info box below the title when the title is taller than the minimum
											if ((videoController.topText != null) && (videoController.topText.getHeight() > videoController.topMargin))
											{
												LinearLayout.LayoutParams params;
												LinearLayout infoLayout;
												// Both branches apply the same top margin, the title
												// height plus a third of topMargin (90 and 60 give
												// 110); only the case with a next title adds
												// bottomMargin below.
												if (StringUtils.isEmpty(videoController.nextTitle))
												{
													params = new LinearLayout.LayoutParams(videoController.layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
													params.setMargins(0, videoController.topText.getHeight() + videoController.topMargin / 3, 0, 0);
													infoLayout = videoController.detailsLayout;
												}
												else
												{
													params = new LinearLayout.LayoutParams(videoController.layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
													params.setMargins(0, videoController.topText.getHeight() + videoController.topMargin / 3, 0, videoController.bottomMargin);
													infoLayout = videoController.detailsLayout;
												}
												infoLayout.setLayoutParams(params);
											}
											videoController.resumeLayout.setVisibility(View.VISIBLE);
										}
									}
								}
								catch (final Throwable e)
								{
									e.printStackTrace();
								}
							}
						});
					}
					else
					{
						// While inside the span, the resume layout is hidden and the caption for
						// the current time is shown or removed.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (controller.resumeLayout != null)
									{
										controller.resumeLayout.setVisibility(View.INVISIBLE);
									}
									if ((subtitles != null) && (subtitles.isEmpty() == false))
									{
										final int currentPosition = mediaPlayer.getCurrentPosition();
										RatedLabel selected = null;
										for (final RatedLabel dot : subtitles)
										{
											// Each label covers [score * 1000, score * 1000 +
											// 7000) ms, so a score of 5 covers 5000 to 11999; the
											// first match in list order wins when windows overlap.
											if ((currentPosition >= dot.score * 1000) && (currentPosition < dot.score * 1000 + 7000))
											{
												selected = dot;
												break;
											}
										}

										if (selected == null)
										{
											if (subtitlePopup.isShowing())
											{
												subtitlePopup.dismiss();
											}
										}
										else
										{
											captionView.setText(selected.primary);
											captionView.setTarget(selected.secondary);
											if (subtitlePopup.isShowing() == false)
											{
												// The popup sits one fifth of the smaller screen
												// side below the top, e.g. 216 px on a 1080 by 1920
												// screen.
												final int smallerDimension = Math.min(screenWidth, screenHeight);
												subtitlePopup.showAtLocation(viewHolder.surfaceView, Gravity.TOP, 0, smallerDimension / 5);
											}
										}
									}
								}
								catch (final Throwable e)
								{
									Log.v(tag, "UI Thread: " + e.getMessage());
								}
							}
						});
					}
				}
			}
			catch (final InterruptedException e)
			{
				// Interrupting the thread during sleep lands here and ends it; onStop,
				// onBackPressed and onDestroy interrupt it this way.
				Log.v(tag, "Background Thread: " + e.getMessage());
			}
			catch (final IllegalStateException e)
			{
				// An IllegalStateException thrown by the player also ends the thread instead of
				// looping further.
				Log.v(tag, "Background Thread: " + e.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: created");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_video_player);

			viewHolder = new ViewHolder();
			viewHolder.surfaceView = (SurfaceView) findViewById(R.id.videoSurface);
			viewHolder.surfaceContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
			viewHolder.fadeInView = (FadeInView) findViewById(R.id.fadeInView);

			// Only created here; onPrepared starts it once the player is ready.
			watcher = new PositionWatcher();

			// register screen state listener
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenStateReceiver();
			// Unregistered again in onDestroy.
			this.registerReceiver(screenReceiver, filter);

			final Intent intent = getIntent();
			// The package extra names the storage subdirectory that prepareMediaPlayer reads the
			// movie from.
			packageName = intent.getStringExtra("package");
			clip = (MovieItem) intent.getSerializableExtra("pgMovieClip");

			// Clip times arrive in seconds and are kept in milliseconds to match MediaPlayer
			// positions.
			clipStart = (long) (clip.start * 1000f);
			clipLength = (long) (clip.getDuration() * 1000f);
			clipTitle = clip.title;
			clipDescription = clip.target;
			clipType = clip.number;
			subtitles = clip.dots;

			if (intent.getBooleanExtra("fromContent", false) == false)
			{
				nextClip = clip.next;
			}
			threadNumber = intent.getIntExtra("threadNumber", 0);
			rotation = intent.getIntExtra("rotation", 0);

			// Keeps the text after the last slash, e.g. "a/b/clip.mp4" gives "clip.mp4"; a path
			// without a slash is kept whole.
			fileName = clip.file.toString().substring(clip.file.toString().lastIndexOf("/") + 1, clip.file.toString().length());

			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;

			// Registering here makes surfaceCreated, which prepares the player, run once the
			// surface exists.
			viewHolder.surfaceView.getHolder().addCallback(this);

			if (rotation == Surface.ROTATION_90)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (rotation == Surface.ROTATION_270)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}

			// The opener view consumes every touch; a double tap cancels all of its animator sets
			// and calls its done listener directly, which hides the opener and starts playback.
			// Any failure, such as a listener not yet set, is printed and the tap reports false.
			viewHolder.fadeInView.setOnTouchListener(new OnTouchListener()
			{
				private GestureDetector gestureDetector = new GestureDetector(VideoPlayerActivity.this,
						new GestureDetector.SimpleOnGestureListener()
				{
					@Override
					public final boolean onDoubleTap(final MotionEvent e)
					{
						try
						{
							// skip the opener: stop its animations and finish it right away
							final FadeInView fadeInView = viewHolder.fadeInView;
							for (final AnimatorSet set : fadeInView.animatorSets)
							{
								try
								{
									set.cancel();
								}
								catch (final Throwable t)
								{
									t.printStackTrace();
								}
							}
							fadeInView.fadeInDoneListener.onFadeInDone();
							return super.onDoubleTap(e);
						}
						catch (final Throwable t)
						{
							t.printStackTrace();
							return false;
						}
					}
				});

				@Override
				public final boolean onTouch(final View view, final MotionEvent event)
				{
					try
					{
						gestureDetector.onTouchEvent(event);
						return true;
					}
					catch (final Throwable e)
					{
						e.printStackTrace();
					}
					return false;
				}
			});

			// Preparation itself waits for surfaceCreated, since the player needs a display first.
			prepareMediaPlayer();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new player on each call and sets its listeners and data source, but does not
	 * prepare it. When needsDuration is set, the file is read from the movie subfolder under
	 * fileName; otherwise it is always movie.mp4 in the package directory. Any failure is printed
	 * and leaves the player unconfigured.
	 */
	private void prepareMediaPlayer()
	{
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnSeekCompleteListener(seekListener);
			mediaPlayer.setOnErrorListener(errorListener);
			final File outputDir = StorageManager.getInstance().getSubDir(packageName);
			if (clip.needsDuration)
			{
				mediaPlayer.setDataSource(VideoPlayerActivity.this, Uri.parse(outputDir.getAbsolutePath() + File.separator + "movie" + File.separator + fileName));
			}
			else
			{
				mediaPlayer.setDataSource(VideoPlayerActivity.this, Uri.parse(outputDir.getAbsolutePath() + File.separator + "movie.mp4"));
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// The prepared listener leads into onPrepared, which does the remaining setup.
			mediaPlayer.setOnPreparedListener(this);
		}
		catch (final IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (final SecurityException e)
		{
			e.printStackTrace();
		}
		catch (final IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	OnSeekCompleteListener seekListener = new OnSeekCompleteListener()
	{

		@Override
		public final void onSeekComplete(final MediaPlayer mp)
		{
			Log.v(tag, "Seek Complete. Current Position: " + mp.getCurrentPosition());
			if (showControls)
			{
				controller.show(2000);
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: back pressed");
			// super.onBackPressed finishes the activity first; the watcher, orientation listener
			// and controller are then shut down.
			super.onBackPressed();
			if (watcher != null)
			{
				watcher.interrupt();
			}
			if (orientationListener != null)
			{
				orientationListener.disable();
			}
			if (controller != null)
			{
				controller.hide();
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
			// Nothing is resized before the first onPrepared, since the controller and video size
			// are not known yet.
			if (prepared)
			{
				int newOrientation = getResources().getConfiguration().orientation;

				if (orientationLocked == false)
				{
					if (controller != null)
					{
						// Hands orientation back to the sensor, so a fixed orientation requested
						// by the orientation listener lasts only until the next configuration
						// change; the controller's full-screen flag follows landscape.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						controller.setFlagFullScreen(newOrientation == Configuration.ORIENTATION_LANDSCAPE ? true : false);
						controller.updateLayout();
					}
				}
				updateSurfaceSize(videoWidth, videoHeight);

				orientationLocked = false;
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: destroyed");
			// Assumes onCreate created the watcher; any exception here is caught by the outer
			// handler, and super.onDestroy is then skipped.
			if (watcher.isAlive())
			{
				watcher.interrupt();
			}
			if (orientationListener != null)
			{
				orientationListener.disable();
			}
			mediaPlayer.release();
			try
			{
				// A failure to unregister is only logged, so super.onDestroy still runs.
				this.unregisterReceiver(this.screenReceiver);
			}
			catch (final Exception e)
			{
				Log.d("Exception", e.getLocalizedMessage());
			}
			super.onDestroy();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: paused");
			// Ends the watcher loop after its current 100 ms tick.
			active = false;
			super.onPause();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		try
		{
			prepared = true;

			if (resumePosition == -1)
			{
				// Clamps the span to the file on a first start: with a duration of 40000, start
				// 12000 and length 30000, the length becomes 28000.
				if (mp.getDuration() < clipStart + clipLength)
				{
					clipLength = mp.getDuration() - clipStart;
				}
			}

			controller = new VideoController(this, packageName, clipDescription, clipType, clipStart, clipLength, clipTitle, nextClip, threadNumber, fileName);
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_FASTEST)
			{
				@Override
				public final void onOrientationChanged(final int orientation)
				{
					try
					{
						// Orientation readings are ignored while the opener fade-in is on screen.
						if (openerShown)
						{
							Log.v(tag, "IGNORE ORIENTATION-CHANGE " + String.valueOf(orientation));
						}
						else
						{
							Log.v(tag, "Orientation: " + String.valueOf(orientation));
							int rotation = getWindowManager().getDefaultDisplay().getRotation();
							Log.v(tag, "Rotation: " + rotation);
							int currentOrientation = getResources().getConfiguration().orientation;
							// A forced landscape start is honoured once: the configuration is read
							// as landscape, then the field is reset to zero.
							if (VideoPlayerActivity.this.rotation == Surface.ROTATION_90 || VideoPlayerActivity.this.rotation == Surface.ROTATION_270)
							{
								VideoPlayerActivity.this.rotation = 0;
								currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
							}

							if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
							{
								// In portrait, a reading within 30 degrees of upright (330 to 359
								// or 0 to 30) arms a switch to landscape.
								if ((orientation >= 330) || (orientation <= 30))
								{
									portraitArmed = true;
									landscapeArmed = false;
								}
	
								// Once armed, readings from 60 to 239 request reverse landscape
								// first, and only 240 to 300 reach the landscape branch; a reading
								// of 90 gives reverse landscape, 270 gives landscape.
								if ((orientation >= 60) && (orientation < 240) && (portraitArmed == true))
								{
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									controller.setFlagFullScreen(true);
									portraitArmed = false;
								}
								else if ((orientation <= 300) && (orientation > 120) && (portraitArmed == true))
								{
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									controller.setFlagFullScreen(true);
									portraitArmed = false;
								}
							}
							else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								if (rotation == Surface.ROTATION_90)
								{
									// The two ranges together arm for any reading from 60 to 300;
									// once armed, 330 or more requests portrait and 31 to 120
									// requests reverse landscape.
									if (((orientation <= 300) && (orientation > 120)) || ((orientation >= 60) && (orientation < 240)))
									{
										landscapeArmed = true;
										portraitArmed = false;
									}
		
									if ((orientation >= 330) && (landscapeArmed == true))
									{
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										controller.setFlagFullScreen(false);
										landscapeArmed = false;
									}
									else if ((orientation <= 120) && (orientation > 30) && (landscapeArmed == true))
									{
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
										controller.setFlagFullScreen(true);
										landscapeArmed = false;
									}
								}
								else if (rotation == Surface.ROTATION_270)
								{
									// Same arming range as above; once armed, 30 or less requests
									// portrait and 240 to 329 requests landscape.
									if (((orientation <= 300) && (orientation > 120)) || ((orientation >= 60) && (orientation < 240)))
									{
										landscapeArmed = true;
									}
	
									if ((orientation <= 30) && (landscapeArmed == true))
									{
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										controller.setFlagFullScreen(false);
										landscapeArmed = false;
									}
									else if ((orientation >= 240) && (orientation < 330) && (landscapeArmed == true))
									{
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
										controller.setFlagFullScreen(true);
										landscapeArmed = false;
									}
								}
							}
						}
					}
					catch (final Throwable e)
					{
						e.printStackTrace();
					}
				}
			};
			boolean autoRotateWasDisabled = false;
			// The listener is enabled only when the device can detect orientation and system
			// auto-rotate reads 1; if it read otherwise, the setting is checked again further down
			// after the watcher starts.
			if (orientationListener.canDetectOrientation())
			{
				if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1)
				{
					autoRotateWasDisabled = true;
				}
				else
				{
					orientationListener.enable();
				}
			}
			controller.setMediaPlayer(this);
			controller.setAnchorView(viewHolder.surfaceContainer);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				controller.setFlagFullScreen(true);
			}
			else
			{
				controller.setFlagFullScreen(false);
			}
			active = true;

			// A watcher that already finished is replaced; a new one from onCreate is started
			// further down instead.
			if ((watcher == null) || Thread.State.TERMINATED.equals(watcher.getState()))
			{
				watcher = new PositionWatcher();

				watcher.start();
			}

			if (autoRotateWasDisabled)
			{
				if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
				{
					orientationListener.enable();
				}
			}

			captionView = new CaptionView(this);
			captionView.setAnchorView(viewHolder.surfaceContainer);
			subtitlePopup = new PopupWindow();
			subtitlePopup.setContentView(captionView);
			subtitlePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			final double smallerDimension = Math.min(screenWidth, screenHeight);
			// Captions are 80 percent of the smaller screen side wide, e.g. 864 px for a 1080 px
			// side.
			final int captionWidth = (int) (smallerDimension * 0.8d);
			subtitlePopup.setWidth(captionWidth);

			Log.v(tag, "Position before seekTo(): " + mp.getCurrentPosition());
			if (resumePosition != -1)
			{
				// MediaPlayer seeks asynchronously and reports the end to seekListener, so the
				// position logged right after can still be the old one.
				mp.seekTo(resumePosition);
			}
			else
			{
				mp.seekTo((int) clipStart);
			}
			Log.v(tag, "Position after seekTo(): " + mp.getCurrentPosition());

			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			updateSurfaceSize(videoWidth, videoHeight);

			// The opener appears only when both title and subtitle extras are present, and
			// playback then waits for its fade-in to finish.
			if (getIntent().hasExtra("VIDEO_OPENER_TITLE") && getIntent().hasExtra("VIDEO_OPENER_SUBTITLE"))
			{
				openerShown = true;
				viewHolder.fadeInView.setVisibility(View.VISIBLE);
				viewHolder.fadeInView.setTitle(getIntent().getStringExtra("VIDEO_OPENER_TITLE"));
				viewHolder.fadeInView.setSubTitle(getIntent().getStringExtra("VIDEO_OPENER_SUBTITLE"));
				viewHolder.fadeInView.setOnFadeInDoneListener(new FadeInDoneListener()
				{

					@Override
					public final void onFadeInDone()
					{
						try
						{
							viewHolder.fadeInView.setVisibility(View.GONE);
							openerShown = false;
							// Playback starts through start(), so player errors are printed there,
							// and the controller is hidden right after.
							start();
							controller.hide();
						}
						catch (final IllegalStateException e)
						{
						}
					}
				});
			}
			else
			{
				mp.start();
			}
			// Starts the watcher created in onCreate, or one not yet running, since a thread may
			// be started only once.
			if (watcher.isAlive() == false)
			{
				watcher.start();
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRestart()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: restarted");
			super.onRestart();

			// onStop released the previous player, so a new one is built; it is prepared when the
			// surface is created again.
			prepareMediaPlayer();

			// The surface is made visible only when the screen receiver's flag reports the screen
			// as on.
			if (ScreenStateReceiver.screenOn)
			{
				viewHolder.surfaceView.setVisibility(View.VISIBLE);
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: resumed");

			super.onResume();
			// onPause ended the watcher loop; a prepared player gets its watcher back.
			if (prepared)
			{
				active = true;
				if (Thread.State.TERMINATED.equals(watcher.getState()))
				{
					watcher = new PositionWatcher();
					watcher.start();
				}
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	public ViewHolder viewHolder;

	@Override
	public void onStart()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: started");
			super.onStart();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStop()
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: stopped");
			if (controller != null)
			{
				controller.hide();
			}
			if (watcher.isAlive())
			{
				watcher.interrupt();
			}
			if (orientationListener != null)
			{
				orientationListener.disable();
			}
			if (subtitlePopup != null)
			{
				subtitlePopup.dismiss();
			}
			// The position must be read before release, since the player cannot be queried
			// afterwards; onPrepared later seeks back to it.
			resumePosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.release();
			prepared = false;
			ScreenStateReceiver.screenOff = false;
			ScreenStateReceiver.screenOn = false;
			// Only for clips without needsDuration whose title equals the item with id "1337" is a
			// stop event logged with the position in seconds, e.g. 45230 ms logs about 45.23.
			if (clip.needsDuration == false)
			{
				final MovieItem screenSaver = ((GTKApp) AppApplication.getAppContext()).getSelectedCar().findItemById(String.valueOf(1337));
				if ((screenSaver != null) && (clipTitle.equals(screenSaver.title)))
				{
					EventLogger.getInstance().logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.StopClip, TrackingConstants.TrackingTarget.CLIP, TrackingConstants.EventLabel.SCREENSAVER, "'\"packageid\":\"" + packageName + "\",\"vidfile\":\"" + fileName + "\",\"vidtime\":\"" + ((float) resumePosition * 0.001) + "\"'");
				}
			}
			super.onStop();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		try
		{
			Log.v(tag, "VideoPlayerActivity: onTouchEvent()");
			if (controller != null)
			{
				// Any touch on the activity shows the controller for 2000 ms; returning false
				// leaves the event unconsumed.
				controller.show(2000);
			}
			return false;
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
	{
		Log.v(tag, "SurfaceView: surface changed");
		Log.v(tag, "Format = " + format + "; width = " + width + "; height = " + height);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder)
	{
		Log.v(tag, "SurfaceView: surface created");
		// Attaches the display first, then prepares synchronously; updateSurfaceSize(0, 0) only
		// refreshes the stored screen size.
		mediaPlayer.setDisplay(holder);
		try
		{
			updateSurfaceSize(0, 0);
			mediaPlayer.prepare();
		}
		catch (final IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder)
	{
		Log.v(tag, "SurfaceView: surface destroyed");
	}

	@Override
	public void start()
	{
		try
		{
			mediaPlayer.start();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void seekTo(final int i)
	{
		try
		{
			mediaPlayer.seekTo(i);
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void pause()
	{
		try
		{
			mediaPlayer.pause();
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getCurrentPosition()
	{
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public boolean isPlaying()
	{
		return mediaPlayer.isPlaying();
	}

	/**
	 * Returning true marks every player error as handled, so MediaPlayer does not go on to call an
	 * OnCompletionListener.
	 */
	OnErrorListener errorListener = new OnErrorListener()
	{

		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra)
		{
			return true;
		}
	};

	/**
	 * Stretches the surface to the full screen width and derives its height from the video's
	 * aspect ratio: a 1920 px wide screen and a 1280 by 720 video give a height of 1080. Zero
	 * sizes only refresh the stored screen size.
	 */
	private void updateSurfaceSize(final int curVideoWidth, final int curVideoHeight)
	{
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		if ((curVideoWidth > 0) && (curVideoHeight > 0))
		{
			final ViewGroup.LayoutParams params = viewHolder.surfaceView.getLayoutParams();
			params.width = screenWidth;
			params.height = screenWidth * curVideoHeight / curVideoWidth;
			viewHolder.surfaceView.setLayoutParams(params);
		}
	}

	/**
	 * True while the opener fade-in is on screen; it blocks orientation handling and is cleared
	 * when the fade-in ends.
	 */
	boolean openerShown = false;
}
