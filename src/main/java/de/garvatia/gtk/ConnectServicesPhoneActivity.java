/*
 * Shows the connect services of the saved car's content package on a phone, in one of two modes
 * chosen by the "serviceSelected" intent extra. In detail mode it finds the service whose name
 * equals the "name" extra. It then shows that service's help-video card, whose availability
 * follows connectivity broadcasts, and a table-of-contents list that opens local pages in
 * SimpleWebViewActivity. In list mode it parses the locally stored services if none are loaded and
 * fills a RecyclerView with a filterable adapter and a FAQ card. That list is built at once when
 * services exist, otherwise as the completion callback of syncAsync. onDestroy unregisters the
 * connectivity receiver, which only the detail mode registers.
 */
package de.garvatia.gtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.adapter.ConnectServiceAdapter;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectServicesPhoneActivity extends BaseActivity {
    /**
     * The saved car; its contentId selects the package and also goes into the FAQ tracking label.
     */
    ContentStore packageInfo;
    /**
     * The package found by the saved car's contentId; its connectServices array feeds both modes
     * and stays null until it is parsed from local storage or synced.
     */
    DownloadPackage serviceCatalog;
    /**
     * Set and registered only in detail mode once a matching service is found; it stays null
     * otherwise, which is why onDestroy checks it before unregistering.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Views found in onCreate; the anonymous listeners reach them through the outer instance.
     */
    PhoneViews views;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The loop body runs once and every path ends in a return; any Throwable during setup is
        // printed and swallowed, so the screen can be left partly set up.
        do {
            try {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.connect_layout);
                // The car must be loaded first, because the package lookup on the next line needs
                // its contentId.
                this.packageInfo = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
                this.serviceCatalog = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(
                        this.packageInfo.contentId);
                this.views = new PhoneViews();
                this.views.rootLayout = (RelativeLayout) findViewById(R.id.connectLayout);
                this.views.faqButton = (GTKCardView) findViewById(R.id.faqConnectButton);
                this.views.searchLayout = (LinearLayout) findViewById(R.id.connectServiceSearchLayout);
                this.views.searchField = (TextView) findViewById(R.id.connectServiceSearchField);
                this.views.tocList = (ListView) findViewById(R.id.connectServiceToc);
                // The standard empty view id; in detail mode it is shown only when the selected
                // service has no package.
                this.views.emptyText = (TextView) findViewById(android.R.id.empty);
                this.views.serviceList = (RecyclerView) findViewById(R.id.connectServiceList);
                this.actionBarHelper.setBackEnabled(false);

                // When the caller sets no extra, the value defaults to false and the list mode
                // below runs.
                boolean serviceSelected = getIntent().getBooleanExtra("serviceSelected", false);
                if (serviceSelected) {
                    // Detail mode shows only the TOC list at first; emptyText is switched on
                    // further down only for a service without a package.
                    this.views.tocList.setVisibility(View.VISIBLE);
                    this.views.emptyText.setVisibility(View.GONE);
                    this.views.serviceList.setVisibility(View.GONE);
                    String name = getIntent().getStringExtra("name");
                    // This branch neither parses nor syncs, so it reads connectServices as already
                    // loaded. The first service whose name equals the extra configures the screen
                    // and returns.
                    for (final ConnectService service : this.serviceCatalog.connectServices) {
                        if (service.getName().equals(name)) {
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                            // On each CONNECTIVITY_CHANGE broadcast the card is enabled and marked
                            // AVAILABLE when the app reports a network, and disabled and marked
                            // NOT_AVAILABLE when it does not.
                            this.connectivityReceiver = new BroadcastReceiver() {


                                public final void onReceive(Context context, Intent intent) {

                                    try {
                                        if (((GTKApp) AppApplication.getAppContext()).isNetworkConnected()) {

                                            ConnectServicesPhoneActivity.this.views.faqButton.setEnabled(true);
                                            ConnectServicesPhoneActivity.this.views.faqButton
                                                    .setAvailability(GTKCardView.Availability.AVAILABLE);
                                        } else {
                                            ConnectServicesPhoneActivity.this.views.faqButton.setEnabled(false);
                                            ConnectServicesPhoneActivity.this.views.faqButton
                                                    .setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }
                            };
                            // Paired with unregisterReceiver in onDestroy; the field must hold
                            // this same instance for that to work.
                            registerReceiver(this.connectivityReceiver, intentFilter);
                            this.views.faqButton.setBackground(service.getCoverBitmap());
                            // Availability starts as AVAILABLE here, whatever the connectivity is;
                            // only the receiver above changes it.
                            this.views.faqButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                            this.views.faqButton.setDurationVisible(true);
                            this.views.faqButton.setDuration(service.getVideoDuration());
                            // A tap logs a tracking event whose label is a hand-built quoted JSON
                            // fragment of package name, service name and service title. It then
                            // opens VideoStreamingActivity with the service's video URL.
                            this.views.faqButton.setOnClickListener(new View.OnClickListener() {


                                public final void onClick(View v) {
                                    try {
                                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.Connect,
                                                TrackingConstants.TrackingAction.OpenConnectVideo,
                                                TrackingConstants.TrackingTarget.ConnectVideo,
                                                TrackingConstants.EventLabel.ConnectVideo,
                                                "'\"packageid\":\"" + ConnectServicesPhoneActivity.this.serviceCatalog.name + "\",\"servicename\":\"" + service.getName() + "\",\"servicetitle\":\"" + service.getTitle() + "\"'");
                                        Intent i = new Intent(ConnectServicesPhoneActivity.this, VideoStreamingActivity.class);
                                        i.putExtra("VIDEO_STREAMING_URL", service.getVideoUrl());
                                        ConnectServicesPhoneActivity.this.startActivity(i);
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }
                            });
                            // The search row belongs to list mode only.
                            this.views.searchLayout.setVisibility(View.GONE);
                            this.views.faqButton.setCaption(getResources().getString(R.string.connectServiceHelpVideoTitle));
                            // A service with a package gets a clickable TOC list; without one, the
                            // list is hidden and the empty text is shown instead.
                            if (service.hasPackage()) {
                                // titleArray and pageUrls are filled in parallel, so a list
                                // position indexes both. Entry 0 is the service title, paired with
                                // the first TOC target with its "#fragment" removed. Each TOC
                                // entry then adds one more row. For example, 3 TOC entries give 4
                                // rows.
                                List<String> titleArray = new ArrayList();
                                final List<String> pageUrls = new ArrayList();
                                JSONArray packageToc = service.getPackageToc();
                                // A null or empty TOC leaves both lists empty, so the adapter
                                // shows no rows. A JSONException keeps whatever was added before
                                // it.
                                if (packageToc != null && packageToc.length() > 0) {
                                    try {
                                        titleArray.add(service.getTitle());
                                        // A first target without "#" is taken whole.
                                        String packageIndexUrl = packageToc.getJSONObject(0).getString("target");
                                        // lastIndexOf strips only the last fragment, so
                                        // "doc/index.html#top" becomes "doc/index.html".
                                        if (packageIndexUrl.contains("#"))
                                            packageIndexUrl = packageIndexUrl.substring(0, packageIndexUrl.lastIndexOf("#"));
                                        pageUrls.add(packageIndexUrl);
                                        for (int index = 0; index < packageToc.length(); index++) {
                                            titleArray.add(packageToc.getJSONObject(index).getString("title"));
                                            pageUrls.add(packageToc.getJSONObject(index).getString("target"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Each title fills the tocItemName TextView of one
                                // connect_toc_item row, in the same order as pageUrls.
                                this.views.tocList.setAdapter(new ArrayAdapter(this, R.layout.connect_toc_item,
                                        R.id.tocItemName, titleArray.toArray(new String[titleArray.size()])));
                                this.views.tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {

                                            String packageIndexUrl =
                                                    "file://"
                                                            + service.getServiceFolder()
                                                            + File.separator
                                                            + "BAL"
                                                            + File.separator
                                                            + pageUrls
                                                            .get(position);
                                            Intent i = new Intent(ConnectServicesPhoneActivity.this,
                                                    SimpleWebViewActivity.class);
                                            i.putExtra("extra.title", service.getTitle());
                                            i.putExtra("extra.url", packageIndexUrl);
                                            // With a fragment, the URL keeps it and a one-time
                                            // script is added that scrolls to the element with
                                            // that id, 10 pixels above its top. "#sec2" gives
                                            // window.scrollTo(0,
                                            // document.getElementById("sec2").offsetTop - 10.0);.
                                            // Row 0 has its fragment stripped, so it opens without
                                            // scrolling.
                                            if (packageIndexUrl.indexOf("#") >= 0) {
                                                String js = "document.getElementById(\"" + packageIndexUrl.substring(packageIndexUrl.lastIndexOf("#") + 1) + "\").offsetTop";
                                                i.putExtra("extra.js.after.once",
                                                        "window.scrollTo(0, " + js + " - 10.0);");
                                            }
                                            ConnectServicesPhoneActivity.this.startActivity(i);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                this.views.tocList.setVisibility(View.GONE);
                                this.views.emptyText.setVisibility(View.VISIBLE);
                            }
                            // The help-video card stays visible only for a service that has a
                            // video.
                            if (!service.hasVideo()) {
                                this.views.faqButton.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                    // Reached when no service name matches: the TOC list is visible but has no
                    // adapter.
                    return;
                }
                // List mode hides the TOC and empty text and shows the service list.
                this.views.tocList.setVisibility(View.GONE);
                this.views.emptyText.setVisibility(View.GONE);
                this.views.serviceList.setVisibility(View.VISIBLE);
                // Parse the locally stored connect services if none are loaded yet
                if (this.serviceCatalog != null && this.serviceCatalog.connectServices == null) {
                    // A null file means nothing is parsed, connectServices stays null and the sync
                    // branch at the end is taken.
                    File file = this.serviceCatalog.getConnectPibFile();
                    if (file != null) {
                        StorageManager.getInstance();
                        this.serviceCatalog.parseConnectServices(StorageManager.readFile(file));
                    }
                }
                // Builds the list and FAQ card from whatever connectServices holds when it runs,
                // either right away or after syncAsync completes.
                Runnable runnable = new Runnable() {

                    public final void run() {
                        try {
                            ConnectService[] array = ConnectServicesPhoneActivity.this.serviceCatalog.connectServices;
                            // A null or empty array skips the adapter and the search listener; the
                            // FAQ setup below still runs.
                            if (array != null && array.length > 0) {
                                ArrayList<ConnectService> list = CollectionUtils.toList(array);
                                final ConnectServiceAdapter adapter = new ConnectServiceAdapter(ConnectServicesPhoneActivity.this, list);
                                ConnectServicesPhoneActivity.this.views.serviceList.setLayoutManager(new LinearLayoutManager(ConnectServicesPhoneActivity.this));
                                ConnectServicesPhoneActivity.this.views.serviceList.setAdapter(adapter);
                                ConnectServicesPhoneActivity.this.views.searchField.addTextChangedListener(new TextWatcher() {

                                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    // Any text hides the FAQ card and clearing the field shows it
                                    // again. Filtering completes asynchronously and reports
                                    // through the listener.
                                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                                        try {

                                            if (s.length() > 0) {
                                                ConnectServicesPhoneActivity.this.views.faqButton.setVisibility(View.GONE);
                                            } else {
                                                ConnectServicesPhoneActivity.this.views.faqButton.setVisibility(View.VISIBLE);
                                            }
                                            adapter.getFilter().filter(s, new Filter.FilterListener() {
                                                public final void onFilterComplete(int count) {
                                                    // Copies the filter's results into the adapter's
                                                    // services before notifyDataSetChanged, so the list
                                                    // shows only the matches.
                                                    adapter.services = adapter.filter.results;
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
                            // The FAQ card's availability and click handler are set only when this
                            // static check is true; otherwise the card keeps its layout defaults.
                            if (DownloadPackage.hasFaq()) {
                                ConnectServicesPhoneActivity.this.views.faqButton.setAvailability(GTKCardView.Availability.AVAILABLE);
                                ConnectServicesPhoneActivity.this.views.faqButton.setOnClickListener(new View.OnClickListener() {


                                    public final void onClick(View v) {
                                        try {
                                            // Unlike the tablet screen, this label carries the
                                            // car's contentId rather than the package name.
                                            EventLogger.getInstance().logEvent(TrackingConstants.EventType.Connect,
                                                    TrackingConstants.TrackingAction.Select,
                                                    TrackingConstants.TrackingTarget.ConnectServices,
                                                    TrackingConstants.EventLabel.ConnectFaq,
                                                    "'\"packageid\":\"" + ConnectServicesPhoneActivity.this.packageInfo.contentId + "\"'");
                                            Intent i = new Intent(ConnectServicesPhoneActivity.this, ConnectFAQPhoneActivity.class);
                                            ConnectServicesPhoneActivity.this.startActivity(i);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                };
                // With no services, the list is built only in the sync callback. With services, it
                // is built now and a second sync runs with no callback, so synced data does not
                // rebuild this screen's list.
                if (this.serviceCatalog.connectServices == null) {
                    this.serviceCatalog.syncAsync(this, runnable, null);
                    return;
                } else {
                    runnable.run();
                    this.serviceCatalog.syncAsync(this, null, null);
                    return;
                }
            } catch (Throwable th) {
                th.printStackTrace();
                return;
            }
        } while (false);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before the receiver is unregistered; an exception from
        // unregisterReceiver is logged at debug level and the method returns normally.
        do {
            try {
                super.onDestroy();
                if (this.connectivityReceiver != null) {
                    try {
                        unregisterReceiver(this.connectivityReceiver);
                        return;
                    } catch (Exception e) {
                        Log.d("Exception", e.getLocalizedMessage());
                        return;
                    }
                } else {
                    return;
                }
            } catch (Throwable th) {
                th.printStackTrace();
                return;
            }
        } while (false);
    }

    /**
     * The title is reset on every resume; both the inner and outer catch print and swallow any
     * failure.
     */
    @Override
    public void onResume() {
        do {
            try {
                super.onResume();
                try {
                    this.actionBarHelper.setTitle(getResources().getString(R.string.connectServiceTitle));
                    return;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return;
                }
            } catch (Throwable th) {
                th.printStackTrace();
                return;
            }
        } while (false);
    }

    /**
     * Holds the phone layout's views; only ConnectServicesPhoneActivity creates it through the
     * private constructor.
     */
    static final class PhoneViews {
        RelativeLayout rootLayout;
        GTKCardView faqButton;
        LinearLayout searchLayout;
        TextView searchField;
        ListView tocList;
        TextView emptyText;
        RecyclerView serviceList;

        private PhoneViews() {
        }

    }
}
