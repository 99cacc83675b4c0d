/*
 * Lists the movie groups as rows of a ListView; each row shows a title, a card count and a
 * horizontal TabletMovieListView filled by a new MovieCardAdapter. The MovieListAdapter built in
 * the constructor decides the mode. Clip-only data gives one row per clip set with chapter cards,
 * and a single group gives one untitled row of all headers. Otherwise each group becomes a row of
 * its pages. The adapter owns the bitmap cache its card adapters share, and a tap on a card starts
 * VideoPlayerActivity and logs a tracking event.
 */
package de.garvatia.gtk.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.MovieClipView2;
import de.garvatia.gtk.MovieListAreaActivity;
import de.garvatia.gtk.gui.view.MovieClipView;
import de.garvatia.gtk.gui.view.RecyclerTapListener;
import de.garvatia.gtk.gui.view.TabletMovieListView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.util.WeakHashMap;


public final class MovieGroupAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
    private MovieListAdapter source;
    /**
     * Read, locked and filled directly by every MovieCardAdapter this adapter creates.
     */
    protected WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<>();
    private Activity activity;
    
    /**
     * Builds a fresh card adapter on each call, so every getView replaces the row's adapter. In
     * clip-only mode the cards are the chapters of the group at position; in single-group mode the
     * headers list itself is passed, and otherwise the group's pages are copied into a new list.
     * Returns null on failure, and getView then leaves the row's previous adapter in place.
     */
    private de.garvatia.gtk.adapter.MovieCardAdapter createCardAdapter(final int position) {
        try {
            de.garvatia.gtk.adapter.MovieCardAdapter result;
            de.garvatia.gtk.MovieClipGroupView[] chapters;
            if(this.source.movieData.isClipOnly()) {
               chapters = this.source.getMovieGroup(position).groups;
               result = new de.garvatia.gtk.adapter.MovieCardAdapter(this, chapters, this.activity);
            }
            else {
               java.util.List clips = null;
               if(this.source.singleGroup) {
                  clips = this.source.headers;
               }
               else {
                  clips = new java.util.ArrayList();
                  for(int x = 0; x < this.source.groups.get(position).pages.length; ++x) {
                     clips.add(this.source.groups.get(position).pages[x]);
                  }
               }

               result = new de.garvatia.gtk.adapter.MovieCardAdapter(this, clips, this.activity);
            }

            return result;
        }
        catch(final java.lang.Throwable t) {
           t.printStackTrace();
           return null;
        }
    }

    /**
     * Installs a new empty map rather than clearing the old one; card adapters read
     * owner.bitmapCache on each access, so their next lookup uses the new map.
     */
    public void clearBitmapCache() {
    	bitmapCache = new WeakHashMap<String, Bitmap>();
    }
    
    @Override
    public int getCount() {
        try {
           // The three branches match the modes used in createCardAdapter and getView; any failure
           // reports 0 rows.
           if(this.source.movieData.isClipOnly()) {
              return this.source.movieData.getClipSets().length;
           }
           else {
              if(this.source.singleGroup) {
                 return 1;
              }
              else {
                 return this.source.groups.size();
              }

           }
        }
        catch(final java.lang.Throwable t) {
           t.printStackTrace();
           return 0;
        }
    }

    @Override
    public java.lang.Object getItem(final int position) {
       // No row object is exposed; rows are identified by position only.
       return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    @SuppressLint("NewApi")
	public android.view.View getView(final int position, android.view.View view, final ViewGroup parent) {
    	try {

    		// The inflater is fetched once and reused for all rows.
    		if (inflater == null)
                inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    		// Recycled row views are reused with the tap listener added when they were inflated.
    		final boolean inflated = view == null;
    		if (view == null) {
    			view = inflater.inflate(R.layout.movie_list_item_tablet, parent, false);
    		}

    		final TextView titleView = (TextView) view.findViewById(R.id.textGroup);
    		final TextView countView = (TextView) view.findViewById(R.id.textGroupCount);
          
            String title = "";
            int cnt = 0;
            // Single-group rows keep an empty title and count all headers.
            if(this.source.movieData.isClipOnly()) {
                de.garvatia.gtk.data.MovieClipGroup mcg = this.source.movieData.getClipSets()[position];
                cnt = mcg.chapters.length;   
                title = mcg.group;
            }
            else if(this.source.singleGroup) {
                cnt = this.source.headers.size();
            }
            else {
                cnt = this.source.groups.get(position).pages.length;
                title = this.source.groups.get(position).name;
            }
            titleView.setText(title);
            countView.setText(String.valueOf(cnt));

            TabletMovieListView rv = (TabletMovieListView)view.findViewById(R.id.tabletListView);
            
            de.garvatia.gtk.adapter.MovieCardAdapter mca = this.createCardAdapter(position);
            if(mca != null) {
               rv.setAdapter(mca);
            }

            // The listener reads the tapped card only, so each row view gets it once.
            if (inflated)
            rv.addOnItemTouchListener(new RecyclerTapListener(this.activity, new RecyclerTapListener.ItemTapListener() {
					@Override
					public void onItemTapped(View v) {
						try {
							
							// A card that holds a MovieClipView2 is a clip card; otherwise it was
							// bound to a chapter through setMovieClipChapter.
							MovieClipView ca = ((MovieClipView )v);
							MovieClipView2 mcv = ca.getMovieClip();
							EventLogger ela = EventLogger.getInstance();
							
							if(mcv != null) {
								de.garvatia.gtk.data.MovieItem item = mcv.clip;
								String pid = ca.getMovieClip().packageId;
								// The context must be a MovieListAreaActivity; otherwise the cast
								// fails and the tap is only printed.
								Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
								intent.putExtra("package", pid);
								intent.putExtra("pgMovieClip", item);
								((MovieListAreaActivity)v.getContext()).startActivity(intent);
								
								// The logged vidfile is the part after the last "/" of the file
								// path, e.g. "media/intro.mp4" gives "intro.mp4"; a path without
								// "/" is kept whole because lastIndexOf returns -1.
								ela.logEvent(TrackingConstants.EventType.Interaction,
										 TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.Content, 
										 TrackingConstants.EventLabel.VideoClip,
										 "'\"packageid\":\"" + pid + "\",\"vidfile\":\"" + item.file.toString().substring(item.file.toString().lastIndexOf("/") + 1) + "\",\"cliptitle\":\"" + item.title + "\"'");
							}
							else {
								// Chapter taps play the chapter's first clip and add the chapter
								// title and that clip's title as opener texts.
								de.garvatia.gtk.MovieClipGroupView cg = ca.getMovieClipChapter();
								String pid = cg.packageId;
								Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
								intent.putExtra("package", pid);
								intent.putExtra("pgMovieClip", cg.clips[0]);
								intent.putExtra("VIDEO_OPENER_TITLE", cg.title);
								intent.putExtra("VIDEO_OPENER_SUBTITLE", cg.clips[0].title);
								((MovieListAreaActivity)v.getContext()).startActivity(intent);

								ela.logEvent(TrackingConstants.EventType.Interaction,
										 TrackingConstants.TrackingAction.OpenVideoAnimation, TrackingConstants.TrackingTarget.Animation, 
										 TrackingConstants.EventLabel.VideoAnimation,
										 "'\"packageid\":\"" + pid + "\",\"vidfile\":\"" + cg.clips[0].src + 
											"\",\"animationtitle\":\"" + cg.clips[0].title + "\"'");
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
			}));

    		return view;
    	} catch (Throwable t) {
			// Fallback: returns a TextView with the techErrorOnViewCreate text, or with the
			// exception's message if even that fails, so the list still gets a view for the row.
			System.gc();
    		t.printStackTrace();
    		try {
    			Context c = parent.getContext();
    			TextView tvException = new TextView(c);
    			tvException.setText(c.getText(R.string.techErrorOnViewCreate));
    			return tvException;
    		} catch (Throwable e) {
    			e.printStackTrace();
    			TextView tvException = new TextView(parent.getContext());
    			tvException.setText(t.getMessage());
    			return tvException;
    		}
    	}
    }

    /**
     * Loading the movie list may throw IOException, which the constructor passes on to the caller.
     */
    public MovieGroupAdapter(Activity act)
            throws java.io.IOException {
        activity = act;

        this.source = new de.garvatia.gtk.adapter.MovieListAdapter(activity);

    }
}
