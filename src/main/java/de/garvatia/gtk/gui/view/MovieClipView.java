/*
 * Relative layout that only carries references to a MovieClipView2 and a MovieClipGroupView, set
 * and read by callers; it adds no layout or drawing, and each constructor just forwards to
 * RelativeLayout.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.garvatia.gtk.MovieClipGroupView;
import de.garvatia.gtk.MovieClipView2;

public class MovieClipView extends RelativeLayout {

	private MovieClipView2 movieClip;
	private MovieClipGroupView movieClipChapter;

	public MovieClipView(Context ctx) {
		super(ctx);
	}
	
	public MovieClipView(Context ctx, AttributeSet set) {
		super(ctx, set);
	}
	
	public MovieClipView(Context ctx, AttributeSet set, int defStyleAttr) {
		super(ctx, set, defStyleAttr);
	}

	public MovieClipView2 getMovieClip() {
		return movieClip;
	}
	
	public MovieClipGroupView getMovieClipChapter() {
		return movieClipChapter;
	}
	
	public void setMovieClip(MovieClipView2 movieClip) {
		this.movieClip = movieClip;
	}
	
	public void setMovieClipChapter(MovieClipGroupView movieClipChapter) {
		this.movieClipChapter = movieClipChapter;
	}
}
