/*
 * Shows the saved car's connect services on a tablet as a horizontal card grid with two spans,
 * plus a search field, a FAQ card and a drop area that deletes a dragged service's package.
 * onCreate loads the package and, only when no services are loaded, parses the local file and
 * starts syncAsync with a refill callback. It then builds the cards from whatever is loaded. Both
 * paths fill one shared services list, which the drop handler also searches. Search filters
 * through the current cardAdapter, and onDestroy unregisters the receivers that adapter tracks
 * before calling super.
 */
package de.garvatia.gtk;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.Guideline;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.adapter.ConnectServiceCardAdapter;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ConnectServicesTabletActivity extends BaseActivity {
    /**
     * Used only for its contentId, to look up the package.
     */
    private ContentStore packageInfo;
    /**
     * Replaced each time the refill callback runs; search filtering and onDestroy always use the
     * current instance.
     */
    private ConnectServiceCardAdapter cardAdapter;
    private TabletViews views;
    /**
     * The package whose connectServices fill the cards; its name goes into the tracking labels.
     */
    private DownloadPackage serviceCatalog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        do {
            try {
                super.onCreate(savedInstanceState);
                this.packageInfo = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
                this.serviceCatalog = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(
                        this.packageInfo.contentId);
                setContentView(R.layout.connect_layout);
                // On 7-inch tablets the two guidelines move to 10% and 90% of the width.
                if (GTKApp.isTablet() && GTKApp.is7Inch()) {
                    ((Guideline) findViewById(R.id.vertical_20)).setGuidelinePercent(0.1f);
                    ((Guideline) findViewById(R.id.vertical_80)).setGuidelinePercent(0.9f);
                }
                this.views = new TabletViews();
                this.views.rootLayout = (ViewGroup) findViewById(R.id.connectLayout);
                this.views.searchFaqLayout = (LinearLayout) findViewById(R.id.searchFaqLayout);
                this.views.cardList = (RecyclerView) findViewById(R.id.connectServiceCards);
                this.views.searchField = (EditText) findViewById(R.id.connectServiceSearchField);
                this.views.deleteArea = (ImageView) findViewById(R.id.connectServiceDeleteDropArea);
                this.views.faqButton = (CardView) findViewById(R.id.connectButtonFaq);
                // Each view may be absent from the layout, so every use below is guarded by a null
                // check.
                if (this.views.searchFaqLayout != null) {
                    this.views.searchFaqLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                // Waits for a layout pass with a positive height, then fixes the
                                // height and sets the width to four thirds of it, with integer
                                // division first. A height of 301 gives 301 / 3 = 100 and a width
                                // of 400. The listener then removes itself so this runs only once.
                                public void onGlobalLayout() {
                                    if (ConnectServicesTabletActivity.this.views.searchFaqLayout.getMeasuredHeight() > 0) {
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ConnectServicesTabletActivity.this.views.searchFaqLayout
                                                .getLayoutParams();
                                        params.height = ConnectServicesTabletActivity.this.views.searchFaqLayout
                                                .getMeasuredHeight();
                                        params.width = (ConnectServicesTabletActivity.this.views.searchFaqLayout
                                                .getMeasuredHeight() / 3) * 4;
                                        ConnectServicesTabletActivity.this.views.searchFaqLayout.setLayoutParams(params);
                                        ConnectServicesTabletActivity.this.views.searchFaqLayout.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });
                }
                if (this.views.cardList != null) {
                    // Two spans in the horizontal orientation.
                    this.views.cardList.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));
                }
                this.actionBarHelper.setBackEnabled(false);

                // One final list shared by the refill callback, the first fill below and the drop
                // handler; refill clears it first, so re-running it does not duplicate entries.
                final ArrayList<ConnectService> services = new ArrayList<>();
                if (this.serviceCatalog.connectServices == null) {
                    // Parse the locally stored connect services before syncing
                    File file = this.serviceCatalog.getConnectPibFile();
                    if (file != null) {
                        StorageManager.getInstance();
                        this.serviceCatalog.parseConnectServices(StorageManager.readFile(file));
                    }

                    // Passed as the second and third argument, this callback rebuilds the list
                    // from the synced services and replaces the adapter when the sync ends and
                    // when a service is ready. Here the sync starts only when nothing was cached.
                    Runnable refill = new Runnable() {


                        public final void run() {
                            try {
                                services.clear();
                                for (ConnectService cs : ConnectServicesTabletActivity.this.serviceCatalog.connectServices) {
                                    services.add(cs);
                                }
                                // Sorted by ConnectService's natural ordering, the same as in the
                                // first fill, so both paths show the same order.
                                Collections.sort(services);
                                cardAdapter = new ConnectServiceCardAdapter(ConnectServicesTabletActivity.this, services);
                                ConnectServicesTabletActivity.this.views.cardList.setAdapter(cardAdapter);
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    };
                    // The same refill runnable is passed for both callbacks, so the grid is
                    // rebuilt at each of them.
                    this.serviceCatalog.syncAsync(this, refill, refill);
                }


                // This runs even right after the branch above. If the local parse produced
                // nothing, connectServices is still null and the list is left to the sync
                // callback; drag, FAQ and search are set up all the same.
                if (this.views.cardList != null && this.serviceCatalog.connectServices != null) {

                    // The list starts empty here, so this fill adds no duplicates; a later refill
                    // clears and rebuilds the same list.
                    for (ConnectService connectService : this.serviceCatalog.connectServices) {
                        services.add(connectService);
                    }
                    Collections.sort(services);
                    // This adapter is the one search and onDestroy use until a refill replaces it.
                    this.cardAdapter = new ConnectServiceCardAdapter(this, services);
                    this.views.cardList.setAdapter(this.cardAdapter);

                }
                if (this.views.deleteArea != null) {
                    this.views.deleteArea.setOnDragListener(new View.OnDragListener() {


                        // Keeps the drop area hidden at alpha 0 until a drag starts, and swaps its
                        // border and icon drawables as the drag enters and leaves it.
                        public final boolean onDrag(View v, DragEvent event) {
                            boolean handled;
                            try {
                                // While dragging, the target is visible and it highlights on
                                // hover. Returning false for other actions means they are not
                                // handled.
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DRAG_STARTED:
                                        ConnectServicesTabletActivity.this.views.deleteArea.setAlpha(1.0f);
                                        handled = true;
                                        break;
                                    case DragEvent.ACTION_DROP:
                                        // The first clip item's text is compared with each service
                                        // name, and only the first match is logged and has its
                                        // package deleted with false. A drop that matches nothing
                                        // is still reported as handled.
                                        ClipData.Item item = event.getClipData().getItemAt(0);
                                        for (ConnectService service : services) {
                                            if (service.getName().equals(item.getText())) {
                                                EventLogger.getInstance().logEvent(TrackingConstants.EventType.Connect,
                                                        TrackingConstants.TrackingAction.Delete,
                                                        TrackingConstants.TrackingTarget.ConnectServices,
                                                        TrackingConstants.EventLabel.ConnectDelete,
                                                        "'\"packageid\":\"" + ConnectServicesTabletActivity.this.serviceCatalog.name + "\",\"servicename\":\"" + service.getName() + "\",\"servicetitle\":\"" + service.getTitle() + "\"'");
                                                service.deleteServicePackage(false);
                                                break;
                                            }
                                        }
                                        handled = true;
                                        break;
                                    // Every drag end resets the area to hidden with inactive
                                    // drawables, whether or not the drop landed on it.
                                    case DragEvent.ACTION_DRAG_ENDED:
                                        ConnectServicesTabletActivity.this.views.deleteArea.setAlpha(0.0f);
                                        ConnectServicesTabletActivity.this.views.deleteArea.setBackground(ConnectServicesTabletActivity.this.getResources()
                                                .getDrawable(R.drawable.border));
                                        ConnectServicesTabletActivity.this.views.deleteArea.setImageDrawable(ConnectServicesTabletActivity.this.getResources()
                                                .getDrawable(R.drawable.delete_inactive));
                                        handled = true;
                                        break;
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                        ConnectServicesTabletActivity.this.views.deleteArea.setBackground(ConnectServicesTabletActivity.this
                                                .getResources().getDrawable(R.drawable.border_fill));
                                        ConnectServicesTabletActivity.this.views.deleteArea.setImageDrawable(ConnectServicesTabletActivity.this
                                                .getResources().getDrawable(R.drawable.delete_active));
                                        handled = true;
                                        break;
                                    case DragEvent.ACTION_DRAG_EXITED:
                                        ConnectServicesTabletActivity.this.views.deleteArea.setBackground(ConnectServicesTabletActivity.this
                                                .getResources().getDrawable(R.drawable.border));
                                        ConnectServicesTabletActivity.this.views.deleteArea.setImageDrawable(ConnectServicesTabletActivity.this
                                                .getResources().getDrawable(R.drawable.delete_inactive));
                                        handled = true;
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                                handled = false;
                            }
                            return handled;
                        }
                    });
                }
                if (this.views.faqButton != null) {
                    // Logs a tracking event labelled with the package name, then opens the tablet
                    // FAQ screen.
                    this.views.faqButton.setOnClickListener(new View.OnClickListener() {


                        public final void onClick(View v) {
                            try {
                                EventLogger.getInstance().logEvent(TrackingConstants.EventType.Connect,
                                        TrackingConstants.TrackingAction.Select,
                                        TrackingConstants.TrackingTarget.ConnectServices,
                                        TrackingConstants.EventLabel.ConnectFaq,
                                        "'\"packageid\":\"" + ConnectServicesTabletActivity.this.serviceCatalog.name + "\"'");
                                Intent i = new Intent(ConnectServicesTabletActivity.this, ConnectFAQTabletActivity.class);
                                ConnectServicesTabletActivity.this.startActivity(i);
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });
                }
                if (this.views.searchField != null) {
                    this.views.searchField.addTextChangedListener(new TextWatcher() {


                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // Filters through whichever adapter is current at the moment of typing.
                        // Any Throwable, including one raised while no adapter has been built yet,
                        // is printed and swallowed.
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                ConnectServicesTabletActivity.this.cardAdapter.getFilter().filter(s,
                                        new Filter.FilterListener() {

                                            public final void onFilterComplete(int count) {
                                                ConnectServiceCardAdapter adapter = ConnectServicesTabletActivity.this.cardAdapter;
                                                // Replaces the adapter's displayed services with the
                                                // search filter's results before redrawing, so the
                                                // grid shows only the matches.
                                                adapter.services = adapter.searchFilter.results;
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }

                        public final void afterTextChanged(Editable s) {
                        }
                    });
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return;
        } while (false);
    }

    @Override
    public void onDestroy() {
        do {
            try {
                // Before super.onDestroy, each receiver in the adapter's registeredReceivers is
                // unregistered through the adapter's context while holding the list's lock. A
                // failure is logged at debug level and the loop moves on to the next receiver.
                if (this.cardAdapter != null) {
                    ConnectServiceCardAdapter cardAdapter = this.cardAdapter;

                    synchronized (cardAdapter.registeredReceivers) {
                        if (cardAdapter.registeredReceivers.size() > 0) {
                            for (BroadcastReceiver receiver : cardAdapter.registeredReceivers) {
                                try {
                                    cardAdapter.context.unregisterReceiver(receiver);
                                } catch (Exception e) {
                                    Log.d("Exception", e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                }
                super.onDestroy();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return;
        } while (false);
    }

    @Override
    public void onResume() {
        // The title is reset on every resume; any failure is printed and swallowed.
        do {
            try {
                super.onResume();
                this.actionBarHelper.setTitle(getResources().getString(R.string.connectServiceTitle));
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return;
        } while (false);
    }

    /**
     * Holds the tablet layout's views; any of them may be null when the layout lacks it.
     */
    private static final class TabletViews {
        ViewGroup rootLayout;
        LinearLayout searchFaqLayout;
        RecyclerView cardList;
        CardView faqButton;
        EditText searchField;
        ImageView deleteArea;

        private TabletViews() {
        }

    }
}
