/*
 * Feeds a RecyclerView with a list of NumberedItem entries, one row per item, each showing a model
 * year, a second labelled value and a validity text. onCreateViewHolder inflates the row through
 * the static createViewHolder, whose holder looks up the three TextViews once. onBindViewHolder
 * then fills them from the item at the bound position. setItems swaps the list and triggers a full
 * rebind, and a null list shows as zero rows.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.model.NumberedItem;

import java.util.List;

public final class CarModelAdapter extends RecyclerView.Adapter
{
    /**
     * Used while binding, only to read the localized label strings.
     */
    private Activity activity;
    /**
     * May be null; getItemCount and onBindViewHolder both check for that before touching it.
     */
    private List<NumberedItem> models;


    /* Statics */

    private static CarModelViewHolder createViewHolder(ViewGroup parentView)
    {
        // This is located in static function
        try
        {
            // Inflated with attachToRoot false because the RecyclerView adds the row to its parent
            // itself.
            View itemView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.car_model_selection_item, parentView, false);
            return new CarModelViewHolder(itemView);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // If inflation fails the list still gets a row: a bare TextView has none of the three
            // ids, so its holder's fields stay null and the error while binding is caught in
            // onBindViewHolder.
            return new CarModelViewHolder(new TextView(parentView.getContext()));
        }
    }


    /* Public Methods */

    public CarModelAdapter(Activity activity, List<NumberedItem> models)
    {
        this.activity = activity;
        this.models = models;
    }

    /**
     * Returns null and logs instead of throwing when the index lies outside the list.
     */
    public final NumberedItem getItem(int i)
    {
        NumberedItem car = null;

        try
        {
            car = models.get(i);
        }
        catch (IndexOutOfBoundsException ex)
        {
            Log.e("Exception", ex.getLocalizedMessage());
        }

        return car;
    }

    public final void setItems(List<NumberedItem> models)
    {
        // The given list is kept by reference, not copied.
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount()
    {
        if (models != null)
        {
            return models.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // Bind the data to the view holder
        CarModelViewHolder viewHolder = (CarModelViewHolder) holder;

        try
        {
            // Map the data fields to the view elements of this holder.
            if (models != null)
            {
                NumberedItem item = models.get(position);
                if (item != null)
                {
                    // The localized label is followed by a space and the value, e.g. count 5 gives
                    // the model_year text, a space and "5".
                    viewHolder.yearView.setText(activity.getResources().getString(R.string.model_year) + " " + item.count);
                    viewHolder.wkdView.setText(activity.getResources().getString(R.string.wkd) + " " + item.title);
                    viewHolder.validityView.setText(item.subtitle);
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return CarModelAdapter.createViewHolder(parent);
    }


    /* Inner Class: ViewHolder */

    public static final class CarModelViewHolder extends RecyclerView.ViewHolder
    {
        public TextView yearView;
        public TextView wkdView;
        public TextView validityView;


        /* Public Methods */

        public CarModelViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                // Looked up once per holder so each bind does not search the view tree again.
                yearView = (TextView) itemView.findViewById(R.id.carModelYear);
                wkdView = (TextView) itemView.findViewById(R.id.carWKD);
                validityView = (TextView) itemView.findViewById(R.id.carValidity);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
