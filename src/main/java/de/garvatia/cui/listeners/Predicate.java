package de.garvatia.cui.listeners;

import android.support.annotation.NonNull;

import de.garvatia.cui.bean.view.ViewItem;

/**
 * A predicate that tests whether a certain view item will be accepted or not
 */
public interface Predicate {

    /**
     * Called with a non-null item; returns true when the item is accepted.
     */
    boolean test(@NonNull ViewItem item);
}
