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
    /** The places in items of the kept texts; every place while no filter is active. */
    private List<Integer> positions;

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
        this.positions = allPositions();
    }

    /**
     * The entries of an array parallel to the items (such as the answers to the questions) at the
     * places of the kept texts; all of them while no filter is active.
     */
    public String[] pick(String[] parallel) {
        String[] picked = new String[positions.size()];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = parallel[positions.get(i)];
        }
        return picked;
    }

    private List<Integer> allPositions() {
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            all.add(i);
        }
        return all;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        List<String> queryTerms = query.isEmpty() ? new ArrayList<String>() : Arrays.asList(query.split("\\s+"));
        List<String> kept = null;
        List<Integer> keptPositions = allPositions();
        boolean wholeWords = false;
        if (!queryTerms.isEmpty()) {
            kept = new ArrayList<>();
            keptPositions = new ArrayList<>();
            wholeWords = true;
            for (int i = 0; i < items.length; i++) {
                String text = items[i].toLowerCase();
                boolean containsAll = true;
                boolean allWholeWords = true;
                for (String term : queryTerms) {
                    containsAll &= text.contains(term);
                    allWholeWords &= (" " + text).contains(" " + term + " ");
                }
                if (containsAll) {
                    kept.add(items[i]);
                    keptPositions.add(i);
                    wholeWords &= allWholeWords;
                }
            }
            wholeWords &= !kept.isEmpty();
        }

        FilterResults filterResults = new FilterResults();
        filterResults.values = new Object[] { queryTerms, kept, keptPositions, wholeWords };
        filterResults.count = keptPositions.size();
        return filterResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        Object[] values = (Object[]) filterResults.values;
        terms = (List<String>) values[0];
        results = (List<String>) values[1];
        positions = (List<Integer>) values[2];
        prefixMatch = (Boolean) values[3];
    }
}
