/*
 * Holds one movie group for a list, namely its title, its clips and their summed duration, and
 * builds the row for it. createView inflates a new row or reuses a recycled one through a
 * ViewHolder stored as a tag, then fills in the title and the total time. It decodes the first
 * clip's stream as the thumbnail and scales it to a width shared by all rows. A touch ending on a
 * row with a thumbnail starts VideoPlayerActivity with the first clip and logs an event, unless
 * selection mode is on.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.MovieGroup;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

public final class MovieClipGroupView {
	public String title;
	public MovieItem[] clips;
	public String packageId = "";
    private long positionMillis = 0;

    /**
     * Sum of all clip durations in seconds, set by the constructor and shown as the row's time.
     */
    public float durationSeconds = 0;
	/**
	 * Shared by all instances and computed once from the display: 30 percent of the screen width
	 * in pixels, so 1080 pixels gives 324.
	 */
	private static int clipWidth = -1;
    private boolean selectionMode = false;
    /**
     * Holder of the row most recently filled by createView; each call replaces it.
     */
    ViewHolder holder;
    private Object listFragment = null;

	private long totalMillis = 0;
    
    /**
     * Adds up getDuration over the clips, and totalMillis receives the same total in milliseconds,
     * truncated, so 12.5 seconds gives 12500. A null items array throws NullPointerException here.
     */
    public MovieClipGroupView(MovieGroup movieGroup, String packageId) throws IOException {
    	this.title = movieGroup.title;
    	this.clips = movieGroup.items;

    	//compute total duration from clips
    	for(MovieItem clip : clips) {
    		durationSeconds += clip.getDuration();
    	}
    	
        this.packageId = packageId;
    	this.totalMillis += (long)(durationSeconds*1000);
    }
    
    public final View createView(final LayoutInflater inflater, Context context, View convertView, ViewGroup parent) {
		try {
			if (clipWidth < 0) {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				clipWidth = (int) (metrics.widthPixels * 0.3);
			}

			if(convertView == null){

				convertView = inflater.inflate(R.layout.movie_fragment, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.movieClipTitle);
				holder.duration = (TextView) convertView.findViewById(R.id.movieClipDuration);
				holder.image = (ImageView) convertView.findViewById(R.id.movieClipImage);

				// The holder is keyed by the layout id, so a recycled row yields a holder only if
				// it came from this same layout.
				convertView.setTag(R.layout.movie_fragment, holder);

			} else {

				holder = (ViewHolder) convertView.getTag(R.layout.movie_fragment);

			}

			holder.title.setText(title);
			holder.duration.setText(MovieItem.formatTime(durationSeconds));

			Bitmap b = null;

			InputStream bitmapInputStream = null;
			try {
				// Only the first clip is decoded. An empty clips array throws here, is caught, and
				// leaves b null.
				bitmapInputStream = this.clips[0].openStream();
				b = BitmapFactory.decodeStream(bitmapInputStream);
			} catch(Throwable t){
				t.printStackTrace();
			} finally {
				if(bitmapInputStream != null){
					try {
						bitmapInputStream.close();
					} catch(Exception e){ }
				}
			}

			if(b != null){
				// The height keeps the bitmap's aspect ratio at the fixed width: 640x360 gives a
				// ratio of about 1.78, so a width of 324 gives a height of 182.
				final double ratio = ((double) b.getWidth() / (double) b.getHeight());
				final int w = clipWidth;
				final int h = (int) (w / ratio);
				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = h;
				System.out.println("Creating scaledBitmap MovieClip"
						+ " w: " + w
						+ " h:" + h);
				holder.image.setImageBitmap(Bitmap.createScaledBitmap(b, w, h, false));
				// Only ACTION_UP outside selection mode starts playback. In selection mode an up
				// event collapses the expanded group of the list fragment instead, and all other
				// events do nothing.
				convertView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public final boolean onTouch(View v, MotionEvent event) {
						try {
							if(clips != null && clips.length > 0){
								if (selectionMode || MotionEvent.ACTION_UP != event.getAction()) {
									if (selectionMode && MotionEvent.ACTION_UP == event.getAction()) {
										((MovieListFragment)listFragment).collapseExpandedGroup();
									}
								} else {
									final Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
									intent.putExtra("package", packageId);
									intent.putExtra("pgMovieClip", clips[0]);
									intent.putExtra("VIDEO_OPENER_TITLE", title);
									intent.putExtra("VIDEO_OPENER_SUBTITLE", clips[0].title);
									((MovieListAreaActivity) v.getContext()).startActivity(intent);
									// With package p1, source a.mp4 and title Intro, the label is
									// '"packageid":"p1","vidfile":"a.mp4","animationtitle":"Intro"',
									// with the outer single quotes included.
									EventLogger.getInstance().logEvent(
											TrackingConstants.EventType.UserAction, 
											TrackingConstants.TrackingAction.OpenVideoAnimation, 
											TrackingConstants.TrackingTarget.VideoAnimation, 
											TrackingConstants.EventLabel.PlayVideoAnimation,
											"'"+ "\"packageid\":\""+packageId + "\"," + 
												"\"vidfile\":\""+ clips[0].src +"\","+ 
												"\"animationtitle\":\""+ clips[0].title + "\""+"'");
								}
							}
						} catch (Throwable th) {
							th.printStackTrace();
						}

						// Returning true consumes every event, so the row sees no click or long
						// press of its own.
						return true;
					}
				});
			} else {
				// A recycled row keeps neither the image nor the player of its former group.
				holder.image.setImageBitmap(null);
				convertView.setOnTouchListener(null);
			}

		} catch (final Throwable t) {
			// On failure a TextView with the error string replaces the row, or with the exception
			// message if that string cannot be read.
			System.gc();
			t.printStackTrace();

			try {
				final TextView textView = new TextView(context);
				textView.setText(context
						.getText(R.string.techErrorOnViewCreate));
				return textView;
			} catch (final Throwable e) {
				e.printStackTrace();

				final TextView textView = new TextView(context);
				// getText not available -> nested error
				textView.setText(t.getMessage());
				return textView;
			}
		}

		return convertView;
	}

    public static final class ViewHolder{
    	TextView title;
    	TextView duration;
    	ImageView image;
    }

}
