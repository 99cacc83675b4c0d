/*
 * Writes one section's search result back into FaqExpandableAdapter: the matching questions and
 * their count, or the unfiltered questions and zero hits when the filter has no results list. It
 * then asks the list to redraw, writing the adapter's package-private fields directly.
 */
package de.garvatia.gtk.adapter;

import android.util.Pair;
import android.widget.Filter;

public final class FaqFilterCompleteListener implements Filter.FilterListener
{
    /* Fields */

    final FaqExpandableAdapter adapter;
    /**
     * Section index into the adapter's filters, sections and searchHits.
     */
    final int position;


    /* Public Methods */

    public FaqFilterCompleteListener(final FaqExpandableAdapter adapter, final int idx)
    {
        this.adapter = adapter;
        this.position = idx;
    }

    @Override
    public void onFilterComplete(int i)
    {
        if (this.adapter.filters[this.position].results != null)
        {
            String[] results = new String[adapter.filters[position].results.size()];
            // Copied into a presized array so the section pair holds a plain String array like the
            // unfiltered one.
            results = adapter.filters[position].results.toArray(results);
            adapter.searchHits[position] = results.length;
            adapter.sections[position] = new Pair<>(adapter.sections[position].first, results);
        }
        else
        {
            adapter.searchHits[position] = 0;
            adapter.sections[position] = adapter.originalSections[position];
        }

        adapter.notifyDataSetChanged();
    }
}
