/*
 * Shows connect services in a RecyclerView, one row per service with its title, search-term
 * highlighting and icons for download state. Swiping left on a downloaded row deletes its package,
 * logs a tracking event and refreshes the list; rows that are not downloaded cannot be swiped.
 * Each bind attaches an ItemClickListener holding this adapter, the row's service and its view
 * holder, so the listener and its DownloadReceiver can redraw the row and replace the services
 * list when a download ends. A ConnectServiceFilter, created lazily from the same services list,
 * supplies the search terms and the whole-word flag used for highlighting.
 */
package de.garvatia.gtk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.ConnectServiceViewHolder;
import de.garvatia.gtk.util.CollectionUtils;
import de.garvatia.gtk.util.ConnectServiceFilter;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.util.ArrayList;

public final class ConnectServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Used to inflate rows, read colours and build the filter. ItemClickListener also uses it to
     * start activities, register receivers and show dialogs.
     */
    Context context;
    /**
     * Public because ItemClickListener and DownloadReceiver replace it after a download state
     * change. A null list gives zero items and disables swiping.
     */
    public ArrayList<ConnectService> services;
    public ConnectServiceFilter filter;

    public ConnectServiceAdapter(Context context, ArrayList<ConnectService> services) {
        this.context = context;
        this.services = services;
    }

    /**
     * Shows the arrow icon for a finished download and the add icon otherwise, and always hides
     * the progress bar. Called on attach, and by ItemClickListener and DownloadReceiver after they
     * change the service's state.
     */
    static void bindDownloadState(ConnectServiceViewHolder vh, ConnectService bindService) {
        if (bindService.isDownloadFinished()) {
            vh.arrowIcon.setVisibility(View.VISIBLE);
            vh.addIcon.setVisibility(View.GONE);
        } else {
            vh.arrowIcon.setVisibility(View.GONE);
            vh.addIcon.setVisibility(View.VISIBLE);
        }

        vh.progressBar.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createViewHolder(viewGroup);
    }

    /**
     * If inflation throws, the stack trace is printed and a holder around a plain TextView is
     * returned, so RecyclerView still gets a non-null holder.
     */
    @NonNull
    private ConnectServiceViewHolder createViewHolder(@NonNull ViewGroup viewGroup) {
        try {
            View view = LayoutInflater.from(this.context).inflate(R.layout.connect_list_item, viewGroup, false);
            return new ConnectServiceViewHolder(view);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new ConnectServiceViewHolder(new TextView(viewGroup.getContext()));
    }

    @Override
    public final void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // UP and DOWN are passed as drag directions, but onMove returns false, so rows are never
        // reordered. LEFT is the only swipe direction.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            @Override
            public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    if (services != null) {
                        // The swiped service is looked up by the holder's current adapter
                        // position.
                        ConnectService delService = services.get(viewHolder.getAdapterPosition());

                        //Log Tracking
                        EventLogger eventLogger = EventLogger.getInstance();
                        GTKApp app = (GTKApp) AppApplication.getAppContext();
                        String carId = app.getSelectedCar().contentId;
                        // The label payload is built by concatenation: the selected car's content
                        // id as packageid, plus the service's name and title.
                        eventLogger.logEvent(TrackingConstants.EventType.UserInteraction,
                                TrackingConstants.TrackingAction.Delete,
                                TrackingConstants.TrackingTarget.ConnectServices,
                                TrackingConstants.EventLabel.ServicePackage,
                                "'\"packageid\":\"" + carId + "\",\"servicename\":\"" + delService.getName() + "\",\"servicetitle\":\"" + delService.getTitle() + "\"'");

                        delService.deleteServicePackage(false);
                        // The list is replaced by the CollectionUtils.toList result of its array
                        // form before the whole data set is reported changed.
                        services = CollectionUtils.toList(services.toArray(new ConnectService[services.size()]));

                        ConnectServiceAdapter.this.notifyDataSetChanged();
                        ConnectServiceViewHolder vh = (ConnectServiceViewHolder) viewHolder;
                        // The swiped holder is switched back to the add icon because its package
                        // has just been deleted.
                        vh.addIcon.setVisibility(View.VISIBLE);
                        vh.arrowIcon.setVisibility(View.GONE);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public final int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only finished downloads get the callback's swipe directions, that is LEFT.
                // Returning 0 blocks swiping for every other row and when there is no list.
                if (services != null) {
                    ConnectService dl = services.get(viewHolder.getAdapterPosition());

                    if (dl.isDownloadFinished()) {
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
        }).attachToRecyclerView(recyclerView);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public final void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        ConnectServiceViewHolder vh = (ConnectServiceViewHolder) holder;
        try {
            // Re-applies the download state every time a row comes on screen, so icons follow
            // state changes made while it was off screen. A failed lookup, such as a stale
            // position, is printed and ignored.
            bindDownloadState(vh, this.services.get(vh.getAdapterPosition()));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onViewAttachedToWindow(vh);
    }

    @Override
    public final int getItemCount() {
        return this.services != null ? services.size() : 0;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ConnectServiceViewHolder vh = (ConnectServiceViewHolder) holder;
        try {
            ConnectService bindService = this.services.get(position);

            if (this.filter == null) {
                // The filter is created lazily on the first bind or the first getFilter call,
                // whichever comes first.
                this.filter = new ConnectServiceFilter(context, this.services);
            }

            vh.nameView.setText(bindService.getTitle());
            Resources resources = context.getResources();
            vh.arrowIcon.setColorFilter(resources.getColor(R.color.red), PorterDuff.Mode.SRC_IN);

            // Only the finished case is set here. onViewAttachedToWindow applies the full state,
            // including the progress bar.
            if (bindService.isDownloadFinished()) {
                vh.addIcon.setVisibility(View.GONE);
                vh.arrowIcon.setVisibility(View.VISIBLE);
            }

            int endIndex,
                    startIndex;

            // Each term is matched case-insensitively against the title. Each match builds a fresh
            // SpannableString from the title, so the highlight shown is the last matching term's.
            // For example, "Remote Park" with term "park" gives start 7 and end 11, and red is
            // applied over the original "Park".
            if (this.filter.searchTerms.size() > 0) {
                for (String q : this.filter.searchTerms) {
                    String sourceStr = bindService.getTitle().toLowerCase(),
                            targetStr = q.toLowerCase();

                    if (sourceStr.contains(targetStr)) {
                        startIndex = sourceStr.indexOf(targetStr);
                        endIndex = startIndex + targetStr.length();

                        // Whole-word adjustment runs only when the title has a space, starts with
                        // the term, and the first match runs into more letters. For example, in
                        // "parking park now" with term "park", the match 0..4 is followed by 'i'.
                        // The loop searches from 4, finds 8, and stops at 8..12 because position
                        // 12 and position 7 are both spaces.
                        if (this.filter.matchWholeWord && sourceStr.contains(" ") && sourceStr.startsWith(targetStr) && sourceStr.charAt(endIndex) != ' ') {
                            // move on to an occurrence that is followed by a space and starts a word
                            while (sourceStr.charAt(endIndex) != ' ' || (startIndex > 0 && sourceStr.charAt(startIndex - 1) != ' ')) {
                                startIndex = sourceStr.indexOf(targetStr, endIndex);
                                endIndex = startIndex + targetStr.length();
                            }
                        }

                        Spannable spanText = new SpannableString(bindService.getTitle());
                        spanText.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        vh.nameView.setText(spanText, TextView.BufferType.SPANNABLE);
                    }
                }
            }

            // A new listener on every bind ties the click to this row's current service and
            // holder.
            vh.contentButtonLayout.setOnClickListener(new ItemClickListener(this, bindService, vh));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @NonNull
    @Override
    public final Filter getFilter() {
        // Shares the lazy creation in onBindViewHolder. Whichever runs first builds the filter
        // over the current services list.
        if (this.filter == null)
            this.filter = new ConnectServiceFilter(context, this.services);
        return this.filter;
    }
}
