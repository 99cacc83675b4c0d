/*
 * Shows one menu tree node as a single-group expandable list, whose only group is that node and
 * whose rows are its children. TopLevelAdapter embeds it in a CustomExpandableListView for each
 * non-leaf second-level item. Expand and collapse events are copied into the TreeItem, and
 * getGroupView reads that state back when it redraws. Leaf rows open content through
 * ContentAreaActivity, turn off the parent list's auto-scroll, refresh tablet selection on visible
 * rows and log a navigation event. View-building errors are replaced by a TextView holding an
 * error message.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.layouts.CustomExpandableListView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import de.garvatia.gtk.model.TreeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for managing menu structure / tree. Second level in the
 * menu hierarchy
 * 
 */
@SuppressWarnings({ "unused", "boxing" })
public final class SubLevelAdapter extends SelectableListAdapter {

    // Taken from the activity once and used for every row inflation.
    private LayoutInflater inflater;
    private Activity activity;
    // Always holds exactly one TreeItem, so group position 0 is the only valid group.
    private List<TreeItem> items;
    private String tag = "2nd level";

    public SubLevelAdapter(Activity activity, TreeItem item) {
        this.items = new ArrayList<TreeItem>();
        this.items.add(item);

        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        items.get(groupPosition).expand();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        items.get(groupPosition).collapse();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, final ViewGroup parent) {
        try {
            Log.d(tag, "ChildView(groupPosition, childPosition, isLastChild): " + groupPosition + "  " + childPosition + "  " + isLastChild);
            // A recycled view is reused only when it contains the movie_row text field. Views from
            // any other layout are replaced by a fresh movie_row.
            if (convertView == null || convertView.findViewById(R.id.movielistGroupName) == null) {
                convertView = inflater.inflate(R.layout.movie_row, parent, false);
            }
            final TreeItem childItem = (TreeItem) getChild(groupPosition, childPosition);
            if (childItem != null) {
                // mark item as selected on tablets
                if (GTKApp.isTablet()) {
                    // The selected highlight is applied only on tablets, from the child's own
                    // selected flag.
                    setItemSelected(convertView, childItem.selected);
                }
                TextView textElement = (TextView) convertView.findViewById(R.id.movielistGroupName);

                textElement.setText(childItem.title);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((ContentAreaActivity) activity).openContentItem(childItem);
                            // disable auto scrolling of the list
                            CustomExpandableListView listView = (CustomExpandableListView) parent;
                            // Clicking a row turns off auto-scroll on the hosting list so the
                            // opened item does not make it jump.
                            listView.autoScroll = false;
                            // refresh selection state of the visible rows
                            for (int i = 1; i < listView.getChildCount(); i++) {
                                View child = listView.getChildAt(i);
                                TreeItem rowItem = (TreeItem) listView.getExpandableListAdapter()
                                        .getChild(
                                                0, i - 1);
                                if (rowItem != null && GTKApp.isTablet()) {
                                    setItemSelected(child, rowItem.selected);
                                }
                            }

                            final String carid = ((GTKApp) AppApplication.getAppContext())
                                    .getSelectedCar().contentId;
                            // The label is a single-quoted string of JSON-style pairs: the car's
                            // contentId, the child's title, its file and its target.
                            EventLogger.getInstance().logEvent(EventType.Interaction, TrackingAction.Select, TrackingTarget.Entry, EventLabel.Navigation,
                                                               "'\"packageid\":\"" + carid + "\","
                                                               + "\"navigation\":\"" + childItem.title
                                                               + "\","
                                                               + "\"filepath\":\"" + childItem.file
                                                               + "\","
                                                               + "\"targetpath\":\""
                                                               + childItem.target
                                                               + "\"'");
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            // On any failure it requests garbage collection, prints the error and returns a plain
            // TextView with the localized error text. If even that lookup fails, the exception's
            // own message is shown.
            System.gc();
            t.printStackTrace();
            TextView textView;
            try {
                textView = new TextView(parent.getContext());
                Context c = parent.getContext();
                CharSequence errormsg = c.getText(R.string.techErrorOnViewCreate);
                textView.setText(errormsg);
                return textView;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            textView = new TextView(parent.getContext());
            textView.setText(t.getMessage());
            return textView;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The row count is the size of the single node's children list.
        return items.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        try {
            final TreeItem item = items.get(groupPosition);
            // Views are tagged "leaf" only when a leaf row is bound. A recycled leaf view is
            // re-inflated for a non-leaf item, so it does not keep the leaf row's click listener.
            if (convertView == null || ("leaf".equals(convertView.getTag()) && !item.leaf)) {
                convertView = inflater.inflate(R.layout.movie_row, parent, false);
            }
            ImageView indicator = (ImageView) convertView
                    .findViewById(R.id.movielist_indicator);
            if (indicator != null) {
                // With no children the arrow is hidden. Otherwise it points up while expanded and
                // down while collapsed.
                if (getChildrenCount(groupPosition) == 0) {
                    indicator.setVisibility(View.INVISIBLE);
                } else {
                    int res;
                    res = isExpanded ? R.drawable.arrowup_focus : R.drawable.arrowdown_inactive;
                    Log.w(tag, "the Res-Id is: " + res);
                    indicator.setImageResource(res);
                    indicator.setVisibility(View.VISIBLE);
                }
            }
            int color;
            TextView textElement = (TextView) convertView.findViewById(R.id.movielistGroupName);
            // Only leaf group rows get a click listener that opens content. For non-leaf rows, the
            // expandable list handles taps by expanding or collapsing.
            if (item.leaf) {
                convertView.setTag("leaf");
                textElement.setText(item.title);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((ContentAreaActivity) activity).openContentItem(item);

                            // disable auto scrolling of the list
                            CustomExpandableListView listView = (CustomExpandableListView) parent;
                            listView.autoScroll = false;

                            // refresh selection state of the visible rows
                            for (int i = 1; i < listView.getChildCount(); i++) {
                                View child = listView.getChildAt(i);
                                TreeItem rowItem = (TreeItem) listView.getExpandableListAdapter()
                                        .getChild(
                                                0, i - 1);
                                if (rowItem != null && GTKApp.isTablet()) {
                                    setItemSelected(child, rowItem.selected);
                                }
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                textElement.setText(item.title);
            }
            View lineUp = convertView.findViewById(R.id.movie_row_lineUp);
            View lineDown = convertView.findViewById(R.id.movie_row_lineDown);

            // An expanded group gets red text and a visible top line. A collapsed one gets grey
            // text when an ancestor is still expanded, otherwise the standard text colour, and the
            // top line is hidden.
            if (isExpanded) {
                color = activity.getResources().getColor(R.color.red);
                textElement.setTextColor(color);
                lineUp.setVisibility(View.VISIBLE);
            } else {
                if (item.isInsideExpanded()) {// .. still inside expanded
                                              // parent
                    color = activity.getResources().getColor(R.color.grey);
                } else {
                    color = activity.getResources().getColor(R.color.txt_std);
                }
                textElement.setTextColor(color);
                lineUp.setVisibility(View.INVISIBLE);
            }
            // When the TreeItem is marked expanded, the group is expanded again on each bind, so
            // the tree state is restored whenever the row is redrawn.
            if (item.expanded) {
                ((CustomExpandableListView) parent).expandGroup(groupPosition);
            }
            // bottom line if collapsed and last child of an expanded parent
            if (!isExpanded && !item.isInsideExpanded() && (item.parent.children.size() - 1) == item.indexInParent && item.parent.expanded) {
                lineDown.setVisibility(View.VISIBLE);
            } else {
                lineDown.setVisibility(View.INVISIBLE);
            }
        }
        catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            TextView textView;
            try {
                textView = new TextView(parent.getContext());
                Context c = parent.getContext();
                CharSequence errormsg = c.getText(R.string.techErrorOnViewCreate);
                textView.setText(errormsg);
                return textView;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            textView = new TextView(parent.getContext());
            textView.setText(t.getMessage());
            return textView;
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // No stable ids; every id is 0.
        return false;
    }

}
