/*
 * Binds a list of DownloadProgress entries to car cards in a RecyclerView: onCreateViewHolder
 * inflates the my_car row, and onBindViewHolder fills its GTKCardView from the wrapped
 * DownloadPackage, then hands the card to updateCardState to show either a loading state or an
 * available state. The setup for size, thumbnail, caption and click handler runs only when the
 * card's caption differs from the package name. Cards bound while their item is in progress are
 * collected in downloadingCards and given a finished listener that switches them back to
 * available. Each step catches and prints throwables so that one bad row does not break the list.
 */
package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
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
 * Adapter for list of cars
 */
public final class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarViewHolder> {

    /**
     * Shared with the caller, not copied; a null list is read as zero rows by getItemCount and
     * getItem.
     */
    public List<DownloadProgress> items;
    /**
     * Created lazily on the first in-progress bind. A card is added once, on its first such bind,
     * and never removed here.
     */
    public List<GTKCardView>downloadingCards;
    /**
     * Optional; onBindViewHolder attaches a click handler only when this is set at bind time.
     */
    public MyContentFragment.ItemActionListener clickListener;

    /**
     * The hosting activity, used for the inflater, the window manager and string resources.
     */
    private final Context context;

    /**
     * @param context
     * @param items the download items to show
     */
    public CarListAdapter(Activity context, List<DownloadProgress> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items!= null ? items.size():0;
    }
    /**
     * Storing the relevant view children of the item list view<br>
     */
    public static final class CarViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both stay null when the row is the fallback TextView from createViewHolder, which is why
         * the delete helpers below check for null.
         */
        RelativeLayout deleteLayout;
        GTKCardView card;

        @SuppressWarnings("ConstantConditions")
        CarViewHolder(View itemView) {
            super(itemView);
            // A failing lookup or cast is printed and leaves the field null instead of aborting
            // holder creation.
            try {
                this.card = (GTKCardView) itemView.findViewById(R.id.card);
                this.deleteLayout = (RelativeLayout) itemView.findViewById(R.id.deleteLayout);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Shows or hides the delete layout over the card
         * @param visible
         */
        public void setDeleteVisible(boolean visible) {
            if (deleteLayout != null) {
                if (visible) {
                    deleteLayout.setVisibility(View.VISIBLE);
                }
                else
                    deleteLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Returns true if the delete layout is shown over the card
         * @return
         */
        public boolean isDeleteVisible() {
            // A holder without a delete layout counts as not showing it.
            if (deleteLayout != null) {
                return deleteLayout.getVisibility() == View.VISIBLE;
            } else return false;
        }

    }

    /**
     * Inflates my_car without attaching it to parent, because RecyclerView attaches rows itself;
     * on any failure it wraps a plain TextView so onCreateViewHolder still gets a holder.
     */
    private CarViewHolder createViewHolder(ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.my_car, parent, false);
            return new CarViewHolder(v);
        } catch (Throwable t) {
            t.printStackTrace(); // no further chance
            // heavy exception: try to build an empty view without translation
            return new CarViewHolder(new TextView(parent.getContext()));
        }
    }

    /**
     * Returns a car reference string, not produced by translated resources
     * @param d
     * @return
     */
    private static String describeCar(DownloadPackage d) {
        // Joins model year, size text and WKD code with " - ": year "2016", size "1.2 GB" and code
        // "ABC" give "2016 - 1.2 GB - ABC"; a null package gives an empty string.
        if (d != null) {

            StringBuilder sb = new StringBuilder();
            sb.append(d.modelYearText).append(" - ").append(d.getSizeText()).append(" - ").append(d.wkdCode);
            return sb.toString();
        } else
            return "";
    }

    /**
     * Sets the state of the card to download or available
     * @param holder
     * @param d
     * @param isDownloading
     */
    void updateCardState(final CarViewHolder holder, final DownloadProgress d, boolean isDownloading) {
        try {
            if (isDownloading) {
                holder.card.setAvailability(GTKCardView.Availability.LOADING);
                // The card shows the overall percent of the whole job, not of a single phase.
                holder.card.setLoadingProgress(d.getOverallPercent());
                int resourceId = R.string.downloadingContext;
                // Unzipping is checked first, so it wins when both flags are set; if neither is
                // set the generic downloadingContext text stays.
                if (d.isUnzipping())
                    resourceId = R.string.unzippingContext;
                else if (d.isDownloading())
                    resourceId = R.string.downloadingVideo;
                String info = context.getResources().getString(resourceId);

                holder.card.setInfo(info);
            } else {
                holder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
                holder.card.setInfo(describeCar(d.item));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public DownloadProgress getItem(int i) {
        try {
            // An index outside the list, as well as a null list, yields null instead of an
            // exception.
            return items != null ? items.get(i) : null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null; // rather pass null then disturb
        }
    }

    @Override
    public void onBindViewHolder(final CarViewHolder holder, final int position) {
        try {
            if (items != null) {
                final DownloadProgress d = items.get(position);
                final DownloadPackage car = d.item; // the download package is hold internal in progress container
                ContentPackageManager manager = ((GTKApp) AppApplication.getAppContext()).getContentManager();

                // The caption is set below, so this guard skips the setup on a later bind only
                // while the card's caption equals car.name.
                if (!car.name.equals(holder.card.getCaption())) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The card spans the full display width, and its height is (width - 30) *
                    // 0.56: a 1080 px wide display gives (1080 - 30) * 0.56 = 588 px.
                    holder.card.setLayoutParams(new RelativeLayout.LayoutParams(
                            size.x, (int) ((size.x - 30) * 0.56)
                    ));

                    try {
                        // If the thumbnail lookup throws, the error is only printed and
                        // setBackground is not called, so the card keeps its previous background.
                        Bitmap image = manager.getBitmap("movie_thumb_car_pad_" + car.modelKey);
                        holder.card.setBackground(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    holder.card.setAdditionalInfoVisible(true);
                    holder.card.setCaption(car.modelName);
                    holder.card.setInfo(describeCar(car));
                    if(clickListener != null)
                    holder.card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The position is the one captured when this handler was created.
                                clickListener.onItemClick(position, holder);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }

                holder.card.setAvailability(GTKCardView.Availability.AVAILABLE);
                holder.card.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // The event is consumed (true) even when the callback throws.
                            clickListener.onItemLongClick(holder);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return true;
                    }
                });

                // In-progress items get the loading look, and the card is registered as receiver
                // of d's progress so it can update itself.
                if (d.isInProgressState()) {
                    // doing something..
                    updateCardState(holder, d, true);

                    holder.card.setDownloadReceiver(d);
                    if (downloadingCards == null)
                        downloadingCards = new ArrayList<>();
                    // The same card view is bound again and again while scrolling, so the contains
                    // check keeps each card in the list only once.
                    if (!downloadingCards.contains(holder.card))
                        downloadingCards.add(holder.card);

                    holder.card.setDownloadFinishedListener(new GTKCardView.DownloadFinishedListener() {
                        @Override
                        public void onDownloadFinished(GTKCardView viewCaller) {
                            try {
                                // When the download ends, the card returns to the available state
                                // and the car description replaces the progress text.
                                updateCardState(holder, d, false);
                            } catch (Throwable t) {
                                t.printStackTrace(); // not collapse onwards for this reason
                            }
                        }
                    });

                } else {
                    // A recycled card stops hearing the download of the item it showed before.
                    holder.card.unregisterDownloadReceiver();
                    updateCardState(holder, d, false);
                }
            }
        } catch (Throwable t) {
            // Any failure in binding, such as a null card in a fallback holder, is printed and
            // leaves the row as it was.
            t.printStackTrace();
        }

    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent);
    }

}
