/*
 * Turns a completed swipe on a phone list row into a deletion: it hides the row's delete control,
 * removes the row from the list adapter, and deletes the package through the fragment.
 */
package de.garvatia.gtk;

import android.support.v7.widget.RecyclerView;

import de.garvatia.gtk.adapter.CarListAdapter;
import de.garvatia.gtk.model.DownloadProgress;

/**
 *
 * Implements swipe callback, used to delete an item
 */
final class SwipeDeleteCallback extends MyContentFragment.SwipeCallback {

    final MyContentFragment fragment;

    SwipeDeleteCallback(MyContentFragment fragment) {
        // SwipeCallback is an inner class, so this qualified super call supplies its enclosing
        // fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        try {
            CarListAdapter.CarViewHolder carViewHolder = (CarListAdapter.CarViewHolder) viewHolder;
            carViewHolder.setDeleteVisible(false);
            int position = viewHolder.getAdapterPosition();
            // Read before removal, so the package name is still available for deletePackage after
            // the row is gone.
            DownloadProgress downloadProgress = fragment.listAdapter.getItem(position);
            CarListAdapter listAdapter = fragment.listAdapter;
            try {
                if (listAdapter.items != null) {
                    listAdapter.items.remove(position);
                }
                listAdapter.notifyItemRemoved(position);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            fragment.deletePackage(downloadProgress.item.name);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
