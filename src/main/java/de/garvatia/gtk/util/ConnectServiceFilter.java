package de.garvatia.gtk.util;

import android.content.Context;
import android.widget.Filter;

import de.garvatia.gtk.data.ConnectService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search filter over the titles of the connect services it was given. The query is split into
 * whitespace terms, and a service is kept when its lower-cased title contains every term; an empty
 * query keeps every service. The results, terms and word flag are set before the listener runs.
 */
public final class ConnectServiceFilter extends Filter {

    private final ArrayList<ConnectService> services;

    /** The lower-cased terms of the last query, empty before any search. */
    public List<String> searchTerms = new ArrayList<>();
    /** The services kept by the last query, in the order they were given. */
    public ArrayList<ConnectService> results;
    /**
     * Set when every kept title holds every term as a whole word followed by a space, so the
     * highlighting can move from a longer word to that word.
     */
    public boolean matchWholeWord;

    public ConnectServiceFilter(Context context, ArrayList<ConnectService> services) {
        // The list is held, not copied, so later changes to it show in the next filtering.
        this.services = services;
    }

    /**
     * Runs on the Filter's worker thread. It touches only locals; the public fields are set in
     * publishResults on the main thread.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        // The query is trimmed and not empty here, so the split yields no empty term. For example,
        // "remote  serv" gives [remote, serv].
        List<String> terms = query.isEmpty() ? new ArrayList<String>() : Arrays.asList(query.split("\\s+"));
        ArrayList<ConnectService> kept = new ArrayList<>();
        // An empty query starts the flag at false, so it is never set without terms.
        boolean wholeWords = !terms.isEmpty();
        for (ConnectService service : services) {
            String title = service.getTitle().toLowerCase();
            boolean containsAll = true;
            boolean allWholeWords = true;
            for (String term : terms) {
                containsAll &= title.contains(term);
                // The leading space lets a word at the start of the title match. A term that ends
                // the title has no space after it and fails. For example, " navigation offline"
                // does not contain " offline ".
                allWholeWords &= (" " + title).contains(" " + term + " ");
            }
            if (containsAll) {
                kept.add(service);
                // Only kept services decide the flag.
                wholeWords &= allWholeWords;
            }
        }

        FilterResults filterResults = new FilterResults();
        // All three values go in one array so publishResults sets them together. The flag is false
        // when nothing is kept.
        filterResults.values = new Object[] { terms, kept, wholeWords && !kept.isEmpty() };
        filterResults.count = kept.size();
        return filterResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        Object[] values = (Object[]) filterResults.values;
        searchTerms = (List<String>) values[0];
        results = (ArrayList<ConnectService>) values[1];
        matchWholeWord = (Boolean) values[2];
    }
}
