/*
 * Turns a selected car's A–Z index into a two-level expandable list. Construction reads two JSON
 * files from the car's content root. One is a flat array of main titles that become groups. The
 * other is a three-level array whose entry i holds the [text, reference] rows for main title i.
 * Group rows show the title and its initial letter, which is marked only on the first title of
 * each letter. Tapping a child row logs a tracking event and asks the hosting MCPActivity to open
 * the referenced content.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import de.garvatia.gtk.model.KeypadState;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.util.Locale;

/**
 * Expandable-list adapter whose groups are KeypadState entries and whose children are the [text,
 * reference] pairs stored in each entry's cells.
 */
public final class IndexAdapter extends BaseExpandableListAdapter {

    /** Holds child views to reduce view lookups. */
    private static final class ViewHolder {
        TextView titleView;
        TextView countView;
        View lineView;
    }

    /** Stay empty when the index cannot be loaded. */
    public KeypadState[] allEntries = new KeypadState[0];
    /**
     * The array the list reads through getGroup and getGroupCount. It starts as a copy of
     * allEntries and shares the same KeypadState objects with it.
     */
    public KeypadState[] groups = new KeypadState[0];

    /**
     * Content of the currently selected car. When it is null, loadIndex does nothing and both
     * arrays stay empty, so the list shows no rows.
     */
    private ContentStore appData;
    public Activity activity;

    public IndexAdapter(Activity activity) {
        super();
        this.activity = activity;
        // The index is loaded in the constructor, so group and child counts are already filled in
        // when the adapter is attached to a list.
        appData = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
        loadIndex();
    }

    /**
     * Reads index_main.json as String[] and index_sub.json as String[][][]. It builds one
     * KeypadState per main title, then fills each entry's cells from the sub array at the same
     * index. Any exception is caught and printed, so a missing or malformed file leaves whatever
     * had been assigned before the failure.
     */
    private void loadIndex() {
        try {
            if (appData != null) {
                Gson gson = new Gson();
                String mainJson = StorageManager.getInstance().readFile(new File(
                        appData.rootPath, "index_main.json"));
                String subJson = StorageManager.getInstance().readFile(new File(
                        appData.rootPath, "index_sub.json"));
                String[] mains = gson.fromJson(mainJson, String[].class);
                String[][][] subs = gson.fromJson(subJson, String[][][].class);

                allEntries = new KeypadState[mains.length];
                // Holds the initial letter of the previous title. Starting at '\0' means the first
                // title always counts as a new letter.
                char c = '\0';
                for (int i = 0; i < mains.length; i++) {
                    KeypadState st = new KeypadState(mains[i]);
                    // Only the first entry is flagged multiTap; getGroupView hides the bottom line
                    // of any entry with that flag.
                    if (i == 0) {
                        st.multiTap = true;
                    }
                    // Uppercasing with Locale.US keeps the grouping independent of the device
                    // language. For titles "apple", "Axle", "brake", selectChar is called with 'A'
                    // for "apple" and 'B' for "brake", but not for "Axle", because 'A' repeats.
                    char chr = st.value.toUpperCase(Locale.US).charAt(0);
                    if (c != chr) {
                        c = chr;
                        st.selectChar(c);
                    }
                    allEntries[i] = st;
                }
                // Array clone is shallow, so cells allocated on allEntries below are also seen
                // through groups.
                groups = allEntries.clone();

                if (mains != null) {
                    for (int i = 0; i < mains.length; i++) {
                        // The sub array is matched to the main titles by position. A null slot
                        // leaves that entry without cells, and getChildrenCount then reports zero.
                        String[][] subEntries = subs[i];
                        if (subEntries == null) {
                            continue;
                        }
                        // Sizes the entry's cell storage to the number of sub rows. The length
                        // check below keeps writes inside whatever allocate actually created.
                        allEntries[i].allocate(subEntries.length);
                        for (int k = 0; k < subEntries.length; k++) {
                            String[] subEntry = subEntries[k];
                            // Column 0 is the row's display text and column 1 the reference later
                            // passed to openContentView.
                            String text = subEntry[0];
                            String ref = subEntry[1];
                            KeypadState entry = allEntries[i];
                            if (entry.cells != null && entry.cells.length > k) {
                                entry.cells[k][0] = text;
                                entry.cells[k][1] = ref;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the [text, reference] pair for the row, as produced by the entry's rowAt.
        return ((KeypadState) getGroup(groupPosition)).rowAt(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Child views are cached per entry in its views array. Each child row is inflated once and
        // reused from there, and the recycled convertView from the list is replaced or ignored.
        final KeypadState entry = (KeypadState) getGroup(groupPosition);
        if (entry.views[childPosition] == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.az_index_group, parent, false);
            TextView titleView = (TextView) convertView.findViewById(R.id.az_text);
            final String[] attr = entry.rowAt(childPosition);
            if (attr != null) {
                titleView.setText(attr[0]);
                TextView countView = (TextView) convertView.findViewById(R.id.az_a);
                // The count slot of a child row shows ">" in place of a letter.
                countView.setText(">");
                entry.views[childPosition] = convertView;
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The label is a single-quoted string of JSON-style pairs: the car's
                            // contentId, the current search text, the group title, the row text
                            // and the row reference. After logging, the row text and reference are
                            // handed to the activity. Any failure is printed and the click is
                            // dropped.
                            EventLogger.getInstance().logEvent(EventType.Interaction, TrackingAction.Select, TrackingTarget.Entry, EventLabel.IndexHit,
                                                               "'"
                                                                       + "\"packageid\":\""
                                                                       + appData.contentId + "\","
                                                                       + "\"searchstring\":\""
                                                                       + ((EditText) activity.findViewById(R.id.indexSearchInput)).getText() + "\","
                                                                       + "\"hit1\":\""
                                                                       + entry.value + "\","
                                                                       + "\"hit2\":\""
                                                                       + attr[0] + "\","
                                                                       + "\"targetpath\":\""
                                                                       + attr[1] + "\"'");
                            ((MCPActivity) activity).openContentView(attr[0], attr[1]);
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }
        return entry.views[childPosition];
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        KeypadState e = (KeypadState) getGroup(groupPosition);
        // A single sub entry is treated as no children, so the group shows no expandable rows. For
        // example, 3 cells give 3 children and 1 cell gives 0.
        int rt = (e.cells == null) ? 0 : e.cells.length;
        if (rt == 1) {
            rt = 0; // hide if only 1 entry
        }
        return rt;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Group rows use the ViewHolder stored in the view's tag, so recycled views skip the
        // findViewById lookups.
        KeypadState entry = (KeypadState) getGroup(groupPosition);

        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.az_index_group, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.az_text);
            holder.countView = (TextView) convertView.findViewById(R.id.az_a);
            holder.lineView = convertView.findViewById(R.id.az_bottomline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(entry.value);
        // Entries flagged multiTap always hide the line. For the others, entry.state is passed
        // straight through as the View visibility value.
        holder.lineView.setVisibility(entry.multiTap ? View.INVISIBLE : entry.state);
        // Appending to "" turns the char into the string shown in the letter column.
        holder.countView.setText(entry.currentChar + "");
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children return false here; clicks are handled by the listeners set on each child view
        // instead.
        return false;
    }
}
