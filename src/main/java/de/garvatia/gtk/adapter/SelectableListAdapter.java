package de.garvatia.gtk.adapter;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.porsche.cn.goodtoknow.R;

/**
 * Base class for an expandable baseadapter containing a marker for a selected item.<br>
 * <br>
 * The marker must have the id R.id.selected_item and the item's visibility toggled by setItemSelected().<br>
 */
public abstract class SelectableListAdapter extends BaseExpandableListAdapter {

    /**
     * The view must contain R.id.selected_item; otherwise findViewById returns null and this
     * throws NullPointerException. INVISIBLE keeps the marker's space so the row layout does not
     * shift.
     */
    protected static void setItemSelected(View view, boolean selected) {
        view.findViewById(R.id.selected_item).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
