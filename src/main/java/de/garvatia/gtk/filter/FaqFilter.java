package de.garvatia.gtk.filter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search filter over the FAQ texts of one section. The query is split into whitespace terms, and a
 * text is kept when its lower-cased form contains every term. An empty query means no active
 * filter: results is null then. The results, terms and word flag are set before the listener runs.
 */
public final class FaqFilter extends Filter {

    private final String[] items;

    /** The lower-cased terms of the last query, empty before any search. */
    public List<String> terms = new ArrayList<>();
    /** The texts kept by the last query, in item order; null while no filter is active. */
    public List<String> results;
    /**
     * Set when every kept text holds every term as a whole word followed by a space, so the
     * highlighting can move from a longer word to that word.
     */
    public boolean prefixMatch;

    public FaqFilter(String[] items) {
        this.items = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint counts as an empty query, which turns the filter off.
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        // Trimming first keeps the split free of empty terms: "  oil  filter " gives [oil,
        // filter].
        List<String> queryTerms = query.isEmpty() ? new ArrayList<String>() : Arrays.asList(query.split("\\s+"));
        List<String> kept = null;
        boolean wholeWords = false;
        if (!queryTerms.isEmpty()) {
            kept = new ArrayList<>();
            wholeWords = true;
            for (String item : items) {
                String text = item.toLowerCase();
                boolean containsAll = true;
                boolean allWholeWords = true;
                for (String term : queryTerms) {
                    containsAll &= text.contains(term);
                    // The leading space lets a term at the start count, but a term at the end has
                    // no space after it: in "change oil", "change" is a whole word and "oil" is
                    // not.
                    allWholeWords &= (" " + text).contains(" " + term + " ");
                }
                if (containsAll) {
                    kept.add(item);
                    wholeWords &= allWholeWords;
                }
            }
            // With nothing kept, prefixMatch is false.
            wholeWords &= !kept.isEmpty();
        }

        FilterResults filterResults = new FilterResults();
        // Packed in the order publishResults unpacks them.
        filterResults.values = new Object[] { queryTerms, kept, wholeWords };
        // Without an active filter the count is every item.
        filterResults.count = kept == null ? items.length : kept.size();
        return filterResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        Object[] values = (Object[]) filterResults.values;
        terms = (List<String>) values[0];
        results = (List<String>) values[1];
        prefixMatch = (Boolean) values[2];
    }
}
