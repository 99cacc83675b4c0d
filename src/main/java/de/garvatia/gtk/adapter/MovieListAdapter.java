package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MovieClipView2;
import de.garvatia.gtk.MovieSectionLoader;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.MovieClipGroup;
import de.garvatia.gtk.gui.DensityUtils;
import de.garvatia.gtk.model.ContentGroup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Expandable list adapter for movies
 */
public final class MovieListAdapter extends BaseExpandableListAdapter {
    /*
     * <p>is set to <code>true</code> upon creation when there is only one cluster. Its pages
     * are then shown directly as the groups of the list.
     */
    boolean singleGroup = false;

    /**
     * In cluster mode each entry is one cluster and appears at list group position index + 1,
     * because position 0 is taken by headerRow.
     */
    ArrayList<ContentGroup> groups = new ArrayList<ContentGroup>();

    /**
     * Filled only in single-group mode, with the pages of the one cluster; each page is shown as a
     * top-level group.
     */
    ArrayList<MovieClipView2> headers = new ArrayList<MovieClipView2>();
    private GroupHolder groupHolder;
    private MovieClipView2 headerRow;
    /**
     * Set to true after the first holder is built. It never goes back to false, so later rows
     * reuse the tagged holder from the recycled view.
     */
    private boolean holderReady = false;
    /**
     * Public switch read when the position 0 header is built; it makes movie_thumb_layer visible.
     */
    public boolean showThumbLayer = false;

    public ContentStore movieData;

    private Activity activity;
    private LayoutInflater inflater;
    private final String logTag = "ListMovieAdapter";

    /**
     * Builds the group model for the selected car. Clip-only packages get no groups or headers
     * here; their groups are read on demand from getClipSets().
     */
    public MovieListAdapter(Activity context) throws IOException {
        activity = context;
        inflater = context.getLayoutInflater();
        movieData = ((GTKApp)AppApplication.getAppContext()).getSelectedCar();

        if (!movieData.isClipOnly()) {
            String[][] mg = movieData.getVideoClusters();
            // A single cluster (length 1) becomes single-group mode. An empty cluster array takes
            // the branch below and shows only the header row.
            if (mg.length == 1) {
                // only head
                singleGroup = true;
                // Each cluster row is read as index 1 first, then index 0, and passed to
                // ContentGroup in that order.
                ContentGroup g = new ContentGroup(mg[0][1], mg[0][0], movieData);
                for (int i = 0, anz = g.pages.length; i < anz; i++)
                    headers.add(g.pages[i]);

            } else {
                // The header row exists only in the multi-cluster branch, so getGroupView may use
                // it only when singleGroup is false.
                this.headerRow = new MovieClipView2(movieData.getMainItem(), movieData.getManifestName());
                // add a group per movie cluster
                for (int i = 0; i < mg.length; i++) {
                    // Index i here ends up at list position i + 1 because of the header row.
                    groups.add(i, new ContentGroup(mg[i][1], mg[i][0], movieData));
                }
            }
        }
    }

    /**
     * Get a movie group of a clip only package.
     * @param groupPosition
     * @return the group, or null if there is none at this position
     * @throws IOException
     */
    public MovieSectionLoader getMovieGroup(int groupPosition)
            throws IOException {
        try {
            Log.d(logTag, "getMovieGroup(): " + groupPosition);
            MovieClipGroup[] mgs = movieData.getClipSets();
            // Bounds check on the upper end only. A negative position still reaches the array
            // access and lands in the catch below.
            if (mgs.length >= groupPosition + 1)
                return new MovieSectionLoader(mgs[groupPosition], movieData.getManifestName());

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace(); // this means technically something failed with the input structure/data
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (singleGroup)
            return null;
        // Position 0 is the header row, which has no children.
        if (groupPosition == 0)
            return null;

        try {
            // Shifted by one to skip the header. A bad child index throws
            // ArrayIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException, so
            // it is caught and null is returned.
            return groups.get(groupPosition - 1).pages[childPosition];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        try {
            if (movieData.isClipOnly()) {
                // a series of videos with title
                MovieSectionLoader section = getMovieGroup(groupPosition);
                // getMovieGroup can return null for an out-of-range group. The resulting
                // NullPointerException falls through to the catch-all and shows an error view.
                if (section.groups != null)
                    return section.groups[childPosition].createView(inflater, activity,
                            convertView, parent);
                else
                    return convertView;

            } else {
                // cluster pages
                if (singleGroup)
                    return null; // headers are handled on directly
                if (groupPosition == 0)
                    return null; // the header has been expanded

                MovieClipView2 ncv = (MovieClipView2) getChild(groupPosition, childPosition);
                if (ncv != null) {
                    return ncv.createView(inflater, activity, convertView, parent);
                } else
                    return convertView;
            }

        } catch (final Throwable t) {
            // Any Throwable, including OutOfMemoryError, is caught here. A collection is requested
            // before an error view is built, so the list still gets a non-null row.
            System.gc();
            t.printStackTrace();
            try {
                // show an error text
                Context c = parent.getContext();
                TextView tv = new TextView(c);
                // If even the string resource lookup fails, the inner catch falls back to the raw
                // exception message.
                tv.setText(c.getText(R.string.techErrorOnViewCreate));
                return tv;
            }catch (final Throwable s) {
                s.printStackTrace();
                // heavy exception: try to build an empty view without translation
                TextView tv = new TextView(parent.getContext());
                tv.setText(t.getMessage()); // this deserves a non-translatable error message.. fix it in code.
                return tv;
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int r = 0;
        if (!singleGroup) {
            // group cluster mode
            if (movieData.isClipOnly()) {
                // clip only pack
                // the descendant groups are movies
                MovieClipGroup[] mcgs = movieData.getClipSets();
                // mcgs[groupPosition] is indexed with no bounds check. An out-of-range position
                // throws, because this method has no catch for it.
                if (mcgs != null && mcgs[groupPosition] != null && mcgs[groupPosition].chapters != null)
                    r = mcgs[groupPosition].chapters.length;
            } else {
                // In cluster mode the header at position 0 never has children.
                if (groupPosition == 0)
                    r = 0;
                else {
                    // cluster mode
                    try {
                        // Returns directly, so this count is not logged; an out-of-range position
                        // is logged by printStackTrace and yields 0.
                        return groups.get(groupPosition - 1).pages.length;
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.d(logTag,
                "getChildrenCounti(): " + groupPosition + " ::: " + r);
        return r;
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            Log.d(logTag, "getGroup(): " + groupPosition);

            // Clip-only mode also reads from headers, but the constructor never fills headers in
            // that mode. This path therefore hits the catch and returns null.
            if (singleGroup || movieData.isClipOnly()) {
                return headers.get(groupPosition);
            } else {
                // group cluster mode, the top level choice area
                if (groupPosition == 0)
                    // the self header
                    return headerRow;
                else
                    // the registered header pages / top level movie groups
                    return groups.get(groupPosition - 1);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public int getGroupCount() {
        // Example: 3 clusters give groups.size() 3, so the count is 4 including the header. A
        // single cluster with 5 pages gives 5.
        final int r = movieData.isClipOnly() ? movieData.getClipSets().length :
                singleGroup ? headers.size() : groups.size() + 1;

        Log.d(logTag, "getGroupCount(): " + r);
        return r;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        try {
            if (singleGroup) {
                // In single-group mode both convertView and parent are ignored. A fresh view is
                // created on every call, so no recycling happens.
                MovieClipView2 data = (MovieClipView2) getGroup(groupPosition);
                // equivalent to a top group in the cluster mode,
                // can use expanded spaces
                View v = data.createView(inflater, activity, null, null);
                if (groupPosition == 0) {
                    // deal different
                    int padding = DensityUtils.dpToPx(25, activity);
                    v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
                }
                return v;

            } else {
                // Clip-only mode has no header row, so position 0 there is a normal clip-set
                // group.
                if (groupPosition == 0 && !movieData.isClipOnly()) {
                    // special top group header
                    View v = headerRow.buildView(inflater, activity, null, parent);
                    // make it to a header type (especially nicely trimmed height)
                    View clipBlock = v.findViewById(R.id.movieClipBlock);
                    // The left padding is reused for the top and bottom too, so the header block
                    // gets even insets on three sides.
                    int newPadding = clipBlock.getPaddingLeft();
                    clipBlock.setPadding(newPadding, newPadding, clipBlock.getPaddingRight(), newPadding);

                    View clipLine = v.findViewById(R.id.movieClipLine);
                    clipLine.setVisibility(View.VISIBLE);
                    clipLine.setPadding(0, 0, 0, newPadding);

                    if (showThumbLayer)
                        v.findViewById(R.id.movie_thumb_layer).setVisibility(View.VISIBLE);

                    return v;

                } else {
                    // Clip-only mode reads the title from a MovieSectionLoader; cluster mode reads
                    // it from a ContentGroup. The casts below depend on this same isClipOnly
                    // split.
                    Object content = movieData.isClipOnly() ? getMovieGroup(groupPosition)
                            : getGroup(groupPosition);

                    Log.d(logTag, "getGroupView: " + groupPosition + " " + isExpanded);

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.movie_row, parent, false);
                    }

                    // The holder is stored under the layout id as the tag key, which keeps it
                    // apart from other tags on the view.
                    groupHolder = (GroupHolder) convertView.getTag(R.layout.movie_row);

                    // The first call always inflates a second time and discards the view that was
                    // just inflated or recycled. After that, only views without a tagged holder
                    // are rebuilt.
                    if (convertView == null || !holderReady || groupHolder == null) {
                        holderReady = true;
                        // new row view / holder
                        convertView = inflater.inflate(R.layout.movie_row, parent, false);
                        groupHolder = new GroupHolder();

                        groupHolder.indicator = (ImageView) convertView
                                .findViewById(R.id.movielist_indicator);
                        groupHolder.title = (TextView) convertView
                                .findViewById(R.id.movielistGroupName);

                        convertView.setTag(R.layout.movie_row, groupHolder);

                    }
                    // make up the holder each start
                    if (getChildrenCount(groupPosition) == 0) {
                        // remove indicator
                        groupHolder.indicator.setVisibility(View.GONE);
                    } else {
                        // show indicator
                        int resource = isExpanded ? R.drawable.arrowup_focus
                                : R.drawable.arrowdown_inactive;
                        groupHolder.indicator.setImageResource(resource);
                        groupHolder.indicator.setVisibility(View.VISIBLE);
                    }

                    if (movieData.isClipOnly()) {
                        groupHolder.title.setText(((MovieSectionLoader) content).title);
                    } else
                        groupHolder.title.setText(((ContentGroup) content).name);

                    if (isExpanded) {
                        groupHolder.title.setTextColor(activity.getResources().getColor(
                                R.color.txt_highlight));
                    } else {
                        groupHolder.title.setTextColor(activity.getResources().getColor(
                                R.color.txt_std));
                    }

                    // Only list position 1 gets the equal top and bottom padding. Recycled rows
                    // that were once at position 1 keep that padding, because it is never reset.
                    if (groupPosition == 1) {
                        // deal different on this row
                        int padding = convertView.getPaddingLeft();
                        convertView.setPadding(padding, padding, convertView.getPaddingRight(), padding);
                    }

                    return convertView;
                }
            }

        } catch (final Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                // show an error text
                Context c = parent.getContext();
                TextView tv = new TextView(c);
                tv.setText(c.getText(R.string.techErrorOnViewCreate));
                return tv;
            } catch (final Throwable s) {
                s.printStackTrace();
                // heavy exception: try to build an empty view without translation
                TextView tv = new TextView(parent.getContext());
                tv.setText(t.getMessage()); // this deserves a non-translatable error message.. fix it in code.
                return tv;
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public final static class GroupHolder {
        public ImageView indicator;
        public TextView title;
    }
}
