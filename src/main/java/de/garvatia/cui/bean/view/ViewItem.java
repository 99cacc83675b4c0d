package de.garvatia.cui.bean.view;

import de.garvatia.cui.bean.Entity;

/**
 * One chat bubble.
 */
public abstract class ViewItem extends Entity {

    /**
     * Called on a long press of the bubble; true when the press was handled.
     */
    public interface Action {
        /**
         * The activity's action casts item to TextItem, so attach it only to questions.
         */
        boolean onAction(ViewItem item);
    }

    /**
     * Not stored with the history.
     */
    public transient Action action;
}
