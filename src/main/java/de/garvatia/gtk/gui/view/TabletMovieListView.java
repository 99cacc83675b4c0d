/*
 * Recycler view for the movie list whose linear layout manager starts in horizontal orientation;
 * setOrientationVertical switches between vertical and horizontal.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import de.garvatia.AppApplication;

/**
 * Displays the movie list in tablet mode
 */

public class TabletMovieListView extends RecyclerView {

    boolean vertical = true;

    LinearLayoutManager layoutManager = null;

    public TabletMovieListView(Context context) { 
        this(context, null);
    }

    public TabletMovieListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The manager is built with the application context, and the constructor then turns it
        // horizontal, so vertical is false after construction.
        layoutManager = new LinearLayoutManager(AppApplication.getAppContext());
        setOrientationVertical(false);

        setLayoutManager(layoutManager);
    }

    public void setOrientationVertical(boolean value) {
        this.vertical = value;
        this.layoutManager.setOrientation(value ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
    }
}
