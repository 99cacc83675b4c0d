/*
 * Feeds a carousel of CarView cards from a fixed list of CarSelection items so that it looks
 * endless. The adapter reports a fixed large count and maps each position back onto the list with
 * position modulo the list size, so the items repeat. The static startPosition is a position in
 * the middle whose remainder is 0, and scrolling there shows the first item with room to scroll
 * either way.
 */
package de.garvatia.gtk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.model.CarSelection;

import java.util.List;

public final class CarVideoAdapter extends RecyclerView.Adapter {
    private int itemCount = 0;
    /**
     * Static, so the adapter constructed last sets the value every reader sees.
     */
    public  static int startPosition = 0;
    private List<CarSelection> items;

    public CarVideoAdapter(List<CarSelection> items) {
        this.items = items;
        // Cached size used as the modulo divisor, so the list must not be empty: both the
        // constructor and onBindViewHolder divide by it. Example with 3 items: 524287 % 3 is 1, so
        // startPosition is 524286, and 524286 % 3 is 0, the first item.
        this.itemCount = this.items.size();
        // start in the middle of the virtual list, aligned to the first item
        startPosition = 524287 - 524287 % this.itemCount;
    }

    public static final class CarHolder extends RecyclerView.ViewHolder {

        public CarView carView;

        public CarHolder(final View itemView) {
            super(itemView);

            // When inflation fell back to a plain TextView, carView stays null and
            // onBindViewHolder binds nothing.
            if (itemView instanceof CarView) {
                carView = (CarView) itemView;
            }
        }
    }

    // fixed large count so the carousel appears endless
    @Override
    public int getItemCount() {
        return 1048575;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final CarHolder carHolder = (CarHolder) holder;
        try {
            if (carHolder.carView != null) {
                // Example: with 3 items, position 7 binds item 7 % 3 = 1.
                CarSelection current = this.items.get(position % this.itemCount);
                carHolder.carView.setCarSelectionBean(current);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
            final int viewType) {
        return createCarHolder(parent);
    }

    private static CarHolder createCarHolder(final ViewGroup parent) {
        try {
            final View carView = (CarView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_view_video_layout, parent,
                            false);

            return new CarHolder(carView);
        } catch (Throwable t) {
            t.printStackTrace();
            return new CarHolder(new TextView(parent.getContext()));
        }
    }
}
