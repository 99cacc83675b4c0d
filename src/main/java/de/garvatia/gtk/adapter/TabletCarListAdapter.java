/*
 * Binds DownloadProgress entries to GTKCardView rows inflated from my_car_tablet and describes
 * each car with localized model-year and WKD labels. On bind, caption, finished listener,
 * background thumbnail and description are set only when the card's caption differs from the
 * package name, while click, progress state and long-click handlers are set on every bind.
 * In-progress items register the card as download receiver and record it in downloadingCards;
 * other items unregister it and show the available state. A long click starts a drag that carries
 * the package name as plain text.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.MyContentFragment;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.model.DownloadProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for list of cars at the tablet version
 */

public final class TabletCarListAdapter extends RecyclerView.Adapter<TabletCarListAdapter.TabletViewHolder> {

    /**
     * Shared with the caller, not copied; a null list gives zero rows in getItemCount.
     */
    public List<DownloadProgress> items;
    /**
     * Read only when a card is clicked, so it may be assigned after rows are bound.
     */
    public MyContentFragment.ItemActionListener clickListener;
    /**
     * Created lazily on the first in-progress bind; a card is added once and never removed here.
     */
    public List<GTKCardView> downloadingCards;
    
    private final Context context;

    /**
     * card stays null when the lookup fails or the row is the fallback TextView.
     */
    static final class TabletViewHolder extends RecyclerView.ViewHolder {

        GTKCardView card;

        public TabletViewHolder(View view) {
            super(view);
            try {
                this.card = (GTKCardView) view.findViewById(R.id.card);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


    }

    public TabletCarListAdapter(Activity context, List<DownloadProgress> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Ids follow the position, not the item, so an item gets a new id when it moves.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Inflates without attaching to parent, which RecyclerView does itself; on any failure it
     * wraps a plain TextView so a holder is still returned.
     */
    private TabletViewHolder createViewHolder(ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.my_car_tablet, parent, false);
            return new TabletViewHolder(v);
        } catch (Throwable t) {
            t.printStackTrace(); // no further chance
            // heavy exception: try to build an empty view without translation
            return new TabletViewHolder(new TextView(parent.getContext()));
        }
    }

    /**
     * With localized labels L1 and L2 for model_year and wkd, year "2016", code "ABC" and size
     * "1.2 GB" give "L1 2016 • L2 ABC • 1.2 GB".
     */
    private String describeCar(final DownloadPackage car) {

        StringBuilder sb = new StringBuilder();
        sb.append(this.context.getResources().getString(R.string.model_year))
                .append(" ")
                .append(car.modelYearText)
                .append(" \u2022 ")
                .append(this.context.getResources().getString(R.string.wkd))
                .append(" ")
                .append(car.wkdCode)
                .append(" \u2022 ")
                .append(car.getSizeText());

        return sb.toString();
    }

    /**
     * Sets the state of the card to download or available
     *
     * @param holder
     * @param d
     * @param isDownloading
     */
    private void updateCardState(final TabletViewHolder holder, DownloadProgress d, boolean isDownloading) {
        // Unzipping is checked before downloading, so it wins when both are set; otherwise the
        // generic downloadingContext text stays.
        if (isDownloading) {
            holder.card.setAvailability(GTKCardView.Availability.LOADING);
            holder.card.setLoadingProgress(d.getOverallPercent());
            int resourceid = R.string.downloadingContext;
            if (d.isUnzipping())
                resourceid = R.string.unzippingContext;
            else if (d.isDownloading())
                resourceid = R.string.downloadingVideo;
            String info = context.getResources().getString(resourceid);

            holder.card.setInfo(info);
        } else {
            holder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
            holder.card.setInfo(describeCar(d.item));
        }
    }

    @Override
    public void onBindViewHolder(final TabletViewHolder holder, final int position) {
        try {

            // A bad position or a null list throws here and is caught and printed at the end of
            // the method.
            final DownloadProgress d = items.get(position);
            final DownloadPackage car = d.item; // the download package is hold internal in progress container
            ContentPackageManager manager = ((GTKApp) AppApplication.getAppContext()).getContentManager();

            if (car != null) {
                // Skips the setup below only while the card's caption equals car.name.
                if (!car.name.equals(holder.card.getCaption())) {
                    holder.card.setCaption(car.modelName);

                    // When the download ends, the card shows its extra info line and the car
                    // description again instead of the progress text.
                    holder.card.setDownloadFinishedListener(new GTKCardView.DownloadFinishedListener() {
                        @Override
                        public void onDownloadFinished(GTKCardView viewCaller) {
                            try {
                                viewCaller.setAdditionalInfoVisible(true);
                                viewCaller.setInfo(describeCar(car));
                            } catch (Throwable t) {
                                t.printStackTrace();
                                // not collapse onwards for this reason
                            }
                        }
                    });

                    // A missing thumbnail is only printed; setBackground is not called and the
                    // card keeps its previous background.
                    try {
                        String name = "movie_thumb_car_pad_" + car.modelKey;
                        Bitmap image = manager.getBitmap(name);
                        holder.card.setBackground(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    holder.card.setInfo(describeCar(car));
                }
            }
            // Replaced on every bind, so the handler always carries the position of the latest
            // bind.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        clickListener.onItemClick(position, holder);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            // In-progress items get the loading look and the card is registered to receive d's
            // progress updates.
            if (d.isInProgressState()) {
                // doing something..
                updateCardState(holder, d, true);

                holder.card.setDownloadReceiver(d);
                if (downloadingCards == null)
                    downloadingCards = new ArrayList<>();
                // The same card view is rebound while scrolling, so the contains check keeps each
                // card in the list only once.
                if (!downloadingCards.contains(holder.card))
                    downloadingCards.add(holder.card);
            } else {
                // A recycled card stops hearing the download of the item it showed before.
                holder.card.unregisterDownloadReceiver();
                updateCardState(holder, d, false);
            }

            // Starts a drag of this card with a ClipData holding car.name as plain text; it
            // returns the result of startDrag, or false when building or starting the drag throws.
            holder.card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        ClipData.Item item = new ClipData.Item(car.name);
                        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

                        ClipData dragData = new ClipData("ClipDataLabel",
                                clipDescription,
                                item);

                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

                        // No local state object and no flags are passed, so drop targets read the
                        // car name only from the ClipData.
                        return view.startDrag(dragData,  // the data to be dragged
                                myShadow,  // the drag shadow builder
                                null,      // no need to use local data
                                0          // flags
                        );
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return false;
                }
            });


        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    @Override
    public TabletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one view type, so viewType is ignored.
        return createViewHolder(parent);
    }

}
