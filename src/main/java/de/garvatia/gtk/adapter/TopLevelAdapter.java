/*
 * Builds the top level of the menu tree as an expandable list. Its groups come from the given
 * TreeItem list and its children are drawn in one of three ways. If the group is a leaf, children
 * are simple rows that open their file. Leaf children are movie_row rows whose click opens
 * content, fragments or a logged navigation depending on the group's target. Non-leaf children
 * become nested CustomExpandableListViews backed by SubLevelAdapter, which share the row height
 * measured here. A preselected initialItem expands its nested list once, and setExpandedView
 * collapses the previously registered nested list.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PracticalTipFragment;
import de.garvatia.gtk.ipic.IpicDialogFragment;
import de.garvatia.gtk.layouts.CustomExpandableListView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import de.garvatia.gtk.model.TreeItem;

import java.util.List;

/**
 * Adapter for managing menu structure / tree. Top level in the menu
 * hierarchy
 * 
 */
@SuppressWarnings({ "unused", "boxing" })
public final class TopLevelAdapter extends SelectableListAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<TreeItem> items;
    private String tag = "1st level";
    // The nested second-level list most recently registered through setExpandedView. Its group 0
    // is collapsed when another one replaces it.
    private CustomExpandableListView expandedView;
    // Height of a group row, measured on the first getGroupView call and then passed to each
    // nested list; -1 means not measured yet.
    private int rowHeight = -1;
    // Item to preselect. It is cleared after the first nested list containing it has been
    // expanded, so the preselection happens once.
    private TreeItem initialItem;

    public TopLevelAdapter(Activity activity, List<TreeItem> items, TreeItem initialItem) {
        // Keeps the caller's list reference. Expansion state is written into these same TreeItem
        // objects.
        this.items = items;
        this.activity = activity;
        this.initialItem = initialItem;
        inflater = activity.getLayoutInflater();
    }

    public void setExpandedView(CustomExpandableListView expandedView) {
        // Collapsing group 0 of the previously registered nested list keeps at most one
        // second-level list open through this method.
        if (this.expandedView != null) {
            this.expandedView.collapseGroup(0);
        }
        this.expandedView = expandedView;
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

    // A child row's kind depends on the group and the child. A leaf group gets a listrow_details
    // row that opens the child's file. A leaf child of a non-leaf group gets a movie_row with a
    // click handler. A non-leaf child gets a nested list. Errors are replaced by a TextView with
    // an error message.
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, final ViewGroup parent) {
        try {
            Log.d(tag, "ChildView(groupPosition, childPosition, isLastChild): " + groupPosition
                    + "  "
                    + childPosition + "  " + isLastChild);
            final TreeItem groupItem = items.get(groupPosition);
            if (groupItem != null) {
                if (groupItem.leaf) {
                    final TreeItem child = items.get(groupPosition).children.get(childPosition);
                    if (convertView == null) {
                        // Inflated without a parent, and reused only when the list passes a
                        // recycled view.
                        convertView = inflater.inflate(R.layout.listrow_details, null);
                    }
                    TextView textElement = (TextView) convertView
                            .findViewById(R.id.contenlistGroupName);
                    textElement.setText(child.title);
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                ((ContentAreaActivity) activity).openContentView(child.title,
                                        child.file);
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return convertView;
                } else {
                    final TreeItem childItem = (TreeItem) getChild(groupPosition, childPosition);
                    if (childItem != null) {

                        if (childItem.leaf) {
                            // Always inflated fresh, because the recycled view may be a nested
                            // list rather than a movie_row.
                            convertView = inflater.inflate(R.layout.movie_row, parent, false);
                            TextView textElement = (TextView) convertView
                                    .findViewById(R.id.movielistGroupName);
                            textElement.setText(childItem.title);

                            convertView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Children of a group whose target contains "Hybrid" are
                                        // routed by file. An .html file opens in the content view
                                        // with every "/content" removed, so "/content/x/a.html"
                                        // becomes "/x/a.html". A path containing "ipic/" opens an
                                        // IpicDialogFragment given the path. A path containing
                                        // "dyk" opens a PracticalTipFragment given the path with
                                        // all slashes removed, so "/dyk/t1" becomes "dykt1".
                                        if (groupItem.target.contains("Hybrid")) {
                                            if (childItem.file.contains(".html")) {
                                                ((ContentAreaActivity) activity).openContentView(
                                                        childItem.title, childItem.file.replaceAll(
                                                                "/content", ""));
                                            } else {
                                                Bundle arguments = null;
                                                Fragment fragment = null;
                                                if (childItem.file.contains("ipic/")) {
                                                    fragment = new IpicDialogFragment();
                                                    arguments = new Bundle(1);
                                                    arguments.putString("IPIC_THUMB_DEST",
                                                            childItem.file);
                                                    fragment.setArguments(arguments);
                                                } else if (childItem.file.contains("dyk")) {
                                                    fragment = new PracticalTipFragment();
                                                    arguments = new Bundle(1);
                                                    arguments.putString("DYK",
                                                            childItem.file.replaceAll("/", ""));
                                                    fragment.setArguments(arguments);
                                                }
                                                ContentAreaActivity mact = (ContentAreaActivity) activity;
                                                try {
                                                    // When a details_frag fragment exists, the new
                                                    // fragment replaces it; otherwise it replaces the
                                                    // fragmentLayout container. The transaction is added
                                                    // to the back stack so Back returns to the previous
                                                    // view. commitAllowingStateLoss also commits after
                                                    // the activity's state has been saved.
                                                    Fragment detailsFragment = mact
                                                            .getSupportFragmentManager()
                                                            .findFragmentById(R.id.details_frag);

                                                    FragmentTransaction fragmentTransaction = mact
                                                            .getSupportFragmentManager()
                                                            .beginTransaction();

                                                    if (detailsFragment == null) {
                                                        fragmentTransaction.replace(
                                                                R.id.fragmentLayout, fragment);
                                                    } else {
                                                        fragmentTransaction.replace(
                                                                R.id.details_frag, fragment);
                                                    }
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commitAllowingStateLoss();
                                                }
                                                catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // mark the opened item as selected
                                            childItem.setSelected(true);
                                        } else {
                                            ((ContentAreaActivity) activity)
                                                    .openContentItem(childItem);
                                            // Outside Hybrid groups, the child opens as a content
                                            // item and a navigation event is logged with the car's
                                            // contentId and the child's title.
                                            final
                                            String carid = ((GTKApp) AppApplication.getAppContext())
                                                    .getSelectedCar().contentId;
                                            EventLogger.getInstance().logEvent(
                                                    EventType.Interaction,
                                                    TrackingAction.Select,
                                                    TrackingTarget.Entry,
                                                    EventLabel.Navigation,
                                                    "'\"packageid\":\"" + carid +
                                                            "\",\"navigation\":\""
                                                            + childItem.title + "\"" + "'");
                                        }
                                        // Invalidating the data makes the list rebind every row,
                                        // so selection highlights, colours and indicators match
                                        // the new state.
                                        TopLevelAdapter.this.notifyDataSetInvalidated();
                                    }
                                    catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // The bottom line marks the last child of an expanded group. For a
                            // group with 5 children, only childPosition 4 shows it.
                            View lineDown = convertView.findViewById(R.id.movie_row_lineDown);
                            // show bottom line for the last child of an expanded group
                            if ((groupItem.children.size() - 1) == childPosition
                                    && groupItem.expanded) {
                                lineDown.setVisibility(View.VISIBLE);
                            } else {
                                lineDown.setVisibility(View.INVISIBLE);
                            }

                            // mark item as selected
                            if (GTKApp.isTablet()) {
                                setItemSelected(convertView, childItem.selected);
                            }
                        } else {
                            // The nested list is given the outer list and its group and child
                            // positions. It reuses the measured top-level row height and hides the
                            // list's own indicator, because movie_row draws its own arrow.
                            final CustomExpandableListView elv = new CustomExpandableListView(
                                    activity.getApplicationContext(),
                                    (ExpandableListView) parent, groupPosition, childPosition);
                            elv.setRowHeight(rowHeight);
                            elv.setGroupIndicator(null);
                            elv.setAdapter(new SubLevelAdapter(activity, childItem));
                            // preselection of an item
                            if (initialItem != null && childItem.containsItem(initialItem)) {
                                elv.expandGroup(0); // expand 2nd level
                                setExpandedView(elv);
                                initialItem = null; // null so this is not
                                                    // executed anymore
                                notifyDataSetChanged();
                            }
                            convertView = elv;
                        }
                    }
                }
            }
            // Fallback when no branch produced a view, such as a null group or child, so the list
            // never gets null back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listrow_details, null);
            }
        }
        catch (Throwable t) {
            // On any failure it requests garbage collection, prints the error and returns a
            // TextView with the localized error text. If that lookup fails too, the exception's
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
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        try {
            TreeItem item = items.get(groupPosition);
            // Views are tagged "leaf" only for leaf items. A recycled leaf view is re-inflated
            // when the item is not a leaf.
            if (convertView == null ||
                    ("leaf".equals(convertView.getTag()) && !item.leaf)) {
                convertView = inflater.inflate(R.layout.movie_row, parent, false);
            }
            ImageView indicator = (ImageView) convertView
                    .findViewById(R.id.movielist_indicator);
            if (indicator != null) {
                if (getChildrenCount(groupPosition) == 0) {
                    indicator.setVisibility(View.INVISIBLE);
                } else {
                    int res;
                    res = isExpanded ? R.drawable.arrowup_focus : R.drawable.arrowdown_inactive;
                    indicator.setImageResource(res);
                    indicator.setVisibility(View.VISIBLE);
                }
            }
            TextView textElement = (TextView) convertView.findViewById(R.id.movielistGroupName);
            if (item.leaf) {
                convertView.setTag("leaf");
            }
            textElement.setText(item.title);
            int color;
            if (isExpanded) {
                // When an expanded group also has an expanded child, its title turns grey and its
                // arrow switches to the inactive up arrow, which sets it apart from the deeper
                // expanded level. Without an expanded child it is red.
                if (item.hasExpandedChild()) {
                    color = activity.getResources().getColor(R.color.grey);
                    textElement.setTextColor(color);
                    indicator.setImageResource(R.drawable.arrowup_inactive);
                } else {
                    color = activity.getResources().getColor(R.color.red);
                    textElement.setTextColor(color);
                }
            } else {
                // A collapsed group is grey while still inside an expanded item, otherwise it uses
                // the standard text colour.
                if (!isExpanded && item.isInsideExpanded()) {
                    // .. still inside expanded parent
                    color = activity.getResources().getColor(R.color.grey);
                } else {
                    color = activity.getResources().getColor(R.color.txt_std);
                }
                textElement.setTextColor(color);
            }
            // get row height
            if (rowHeight < 0) {
                convertView.measure(
                        View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                                View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                rowHeight = convertView.getMeasuredHeight();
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
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Copies the collapse into the TreeItem, so its expansion state matches the list's.
        super.onGroupCollapsed(groupPosition);
        items.get(groupPosition).collapse();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Copies the expansion into the TreeItem, which the nested adapters and colour checks read
        // when they redraw.
        super.onGroupExpanded(groupPosition);
        items.get(groupPosition).expand();
    }
}
