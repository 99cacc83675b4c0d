/*
 * Wraps one movie clip as a list row. The constructor numbers each instance and stores the clip's
 * start and duration in milliseconds. createView passes straight to buildView, which fills a new
 * or recycled row with the clip title, its duration and a thumbnail scaled to a shared width. A
 * touch ending on a row with a thumbnail starts VideoPlayerActivity for this clip and logs a
 * select event, and in selection mode an up event collapses the expanded group instead.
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

import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

public final class MovieClipView2 {
    public String packageId = "";
    private long instanceId = -1;
    /**
     * Counts constructed instances. Each new instance takes the incremented value as its id, so
     * the first one gets 1.
     */
    private static long instanceCounter = 0;
    private long startMillis = -1;
    private long durationMillis = -1;
    public MovieItem clip;
    /**
     * Shared by all instances and computed once as 30 percent of the screen width in pixels, so
     * 1080 pixels gives 324.
     */
    private static int clipWidth = -1;
    private boolean selectionMode = false;
    /**
     * Holder of the row most recently filled by buildView; each call replaces it.
     */
    ViewHolder holder;
    private Object listFragment = null;
    

    public MovieClipView2(MovieItem clip, String packageId) throws IOException {
        instanceCounter++;
        this.instanceId = instanceCounter;
        this.clip = clip;
        this.packageId = packageId;
        // Converts seconds to milliseconds with truncation, so a start of 2.75 gives 2750. A null
        // clip throws NullPointerException here.
        this.startMillis = (long)(clip.start*1000);
        this.durationMillis = (long)(clip.getDuration()*1000);
    }
    

    public final View createView(LayoutInflater inflater, Context context, View convertView, ViewGroup parent) {
    	return buildView(inflater, context, convertView, parent);
    }
    
    /**
     * Caches the three child views of a row so that reusing the row skips the findViewById
     * lookups.
     */
    public static final class ViewHolder{
    	TextView title;
    	TextView duration;
    	ImageView image;
    }

    public final View buildView(LayoutInflater inflater, Context context, View convertView, ViewGroup parent) {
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
            	
            	// The holder is keyed by the layout id, so recycling works only for rows inflated
            	// from this same layout.
            	convertView.setTag(R.layout.movie_fragment, holder);
            	
        	} else {
        		
        		holder = (ViewHolder) convertView.getTag(R.layout.movie_fragment);

        	}
        	
        	holder.title.setText(clip.title);
        	holder.duration.setText(MovieItem.formatTime(clip.getDuration()));
        	
        	Bitmap b = null;
            
        	InputStream bitmapInputStream = null;
        	try {
        		// A failed open or decode is caught and leaves b null, so the row then shows only
        		// text.
        		bitmapInputStream = this.clip.openStream();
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
        	
        	// When no bitmap was decoded, neither the image nor the touch listener of the row is
        	// changed.
        	if(b != null){
                // The height keeps the aspect ratio at the fixed width: 640x360 gives a ratio of
                // about 1.78, so a width of 324 gives a height of 182.
                final double ratio = ((double) b.getWidth() / (double) b.getHeight());
                final int w = clipWidth;
                final int h = (int) (w / ratio);
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                params.height = h;
                System.out.println("Creating scaledBitmap MovieClip"
                        + " w: " + w
                        + " h:" + h);
                holder.image.setImageBitmap(Bitmap.createScaledBitmap(b, w, h, false));
                convertView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public final boolean onTouch(View v, MotionEvent event) {
						try {
                            // Only ACTION_UP outside selection mode starts playback. In selection
                            // mode an up event collapses the list fragment's expanded group, and
                            // all other events are ignored.
                            if (selectionMode || MotionEvent.ACTION_UP != event.getAction()) {
                                if (selectionMode && MotionEvent.ACTION_UP == event.getAction()) {
                                    ((MovieListFragment)listFragment).collapseExpandedGroup();
                                }
                            } else {
                            	final Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                                intent.putExtra("package", packageId);
                                intent.putExtra("pgMovieClip", clip);
                            ((MovieListAreaActivity) v.getContext()).startActivity(intent);
                                // vidfile is the path from the last slash onward, slash included,
                                // so /videos/a.mp4 gives /a.mp4. A path with no slash makes
                                // substring throw; the player has already started by then, so only
                                // the log entry is lost.
                                EventLogger.getInstance().logEvent(TrackingConstants.EventType.UserAction, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MovieClip, TrackingConstants.EventLabel.PlayMovieClip,
                                        "'"+ "\"packageid\":\""+packageId + "\"," + "\"vidfile\":\""+ clip.file.toString().substring(clip.file.toString().lastIndexOf("/")) +"\","+ 
                                "\"cliptitle\":\""+ clip.title + "\""+"'");
                            }
                        } catch (Throwable th) {
                        	th.printStackTrace();
                        }
						
						// Returning true consumes every event, including the ones that do nothing.
						return true;
					}
				});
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
}
