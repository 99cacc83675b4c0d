/*
 * Shows one Connect service, chosen by the "service_name" intent extra from the saved car's
 * content package. It fills a video card that starts streaming, a chapter list built from the
 * service's package TOC, and a WebView that loads the chosen chapter's local HTML file and scrolls
 * to its anchor. A connectivity receiver is registered in onCreate and unregistered in onDestroy;
 * it enables or disables the video card as the network comes and goes. If no service matches, the
 * title, card and list stay as the layout defines them.
 */
package de.garvatia.gtk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity to show a Connect Service - tablet version
 * 
 */
public class ConnectServiceContentTabletActivity extends BaseActivity {

    /** Connect Service to show */
    private ConnectService service;

    /** active Content for the service */
    private DownloadPackage packageData;

    /** The app package content */
    private ContentStore appPackage;
    
    /** The GUI elements */
    private ServiceContentViews views;
    
    /** watch for connectivity */
    private BroadcastReceiver connectivityReceiver;

    /**
     * Everything we need for Showing Connect Service Content
     */
    private static final class ServiceContentViews {
        /** The main content view */
        LinearLayout contentLayout;
        /** Chapter TOC of Service */
        ListView contentList;
        /** Text to show when no content */
        TextView emptyText;
        /** WebView to show HTML content */
        WebView contentWebView;
        /** Video Card */
        GTKCardView videoCard;
    }
    

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.connect_content_layout);

            appPackage = ((GTKApp)AppApplication.getAppContext()).loadSavedCar();
            // packageData must be set before findServiceByName runs below, because that method
            // reads its connectServices.
            packageData = ((GTKApp)AppApplication.getAppContext()).getContentManager().getPackageByName(appPackage.contentId);
            views = new ServiceContentViews();

            views.contentLayout = (LinearLayout) findViewById(R.id.service_content_layout);
            views.contentList = (ListView) findViewById(R.id.content_list);
            views.emptyText = (TextView) findViewById(android.R.id.empty);
            views.contentWebView = (WebView) findViewById(R.id.content_view);
            views.videoCard = (GTKCardView) findViewById(R.id.video_card);

            actionBarHelper.setBookmarkVisible(false);

            Intent intent = this.getIntent();
            // If the extra is missing, name is null; no service name equals null, so service stays
            // null.
            String name = intent.getStringExtra("service_name");

            this.service = findServiceByName(name);
            
            if (this.service != null) {
                // The title becomes the connectServiceTitle string, then " - ", then the service
                // title.
                this.actionBarHelper.setContentAreaTitle(this.getResources().getString(R.string.connectServiceTitle) + " - " + this.service.getTitle());

                // Fill video card (if available)
                if (this.service.hasVideo()) {

                    views.videoCard.setBackground(this.service.getCoverBitmap());
                    views.videoCard.setCaption(this.service.getTitle());
                    views.videoCard.setDuration(this.service.getVideoDuration());
                    
                    // A tap logs the package name, service name and title, then starts
                    // VideoStreamingActivity with the service's video URL under
                    // "VIDEO_STREAMING_URL".
                    views.videoCard.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	try {
	                        	EventLogger.getInstance().logEvent(
	                            		TrackingConstants.EventType.UserInteraction,
	                                    TrackingConstants.TrackingAction.OpenConnectVideo,
	                                    TrackingConstants.TrackingTarget.ConnectService,
	                                    TrackingConstants.EventLabel.ConnectServiceVideo,
	                                    "'\"packageid\":\"" + packageData.name +
	                                    "\",\"servicename\":\"" + service.getName() +
	                                    "\",\"servicetitle\":\"" + service.getTitle() + "\"'");
	                            Intent startVideoIntent = new Intent(ConnectServiceContentTabletActivity.this, VideoStreamingActivity.class);
	                            startVideoIntent.putExtra("VIDEO_STREAMING_URL", service.getVideoUrl());
	                            startActivity(startVideoIntent);
                        	} catch (Throwable e) {
            					e.printStackTrace();
            				}
                        }
                    });
                } else {
                    // GONE rather than INVISIBLE, so the missing card takes no space in the
                    // layout.
                    views.videoCard.setVisibility(View.GONE);
                }

                // Fill TOC of Service (if available)
                if (this.service.hasPackage()) {
                    views.contentList.setVisibility(View.VISIBLE);
                    views.emptyText.setVisibility(View.GONE);
                    List<String> titleList = new ArrayList<String>();
                    final List<String> targetList = new ArrayList<String>();
                    // Each TOC entry is a JSON object with a "title" and a "target" string.
                    JSONArray arr = this.service.getPackageToc();
                    // With a null or empty TOC both lists stay empty, and the list is visible but
                    // has no rows.
                    if (arr != null && arr.length() > 0) {
                        try {
                            titleList.add(this.service.getTitle());
                            String firstTarget = arr.getJSONObject(0).getString("target");
                             // The first entry points to the page of the first target with its "#"
                             // anchor removed, paired with the service title. This keeps
                             // targetList index-aligned with titleList, so each row position
                             // selects its own target. A target without "#" is taken whole.
                             targetList.add(firstTarget.contains("#") ? firstTarget.substring(0, firstTarget.lastIndexOf("#")) : firstTarget);
                            // Example: entries (Intro, a.html#s1) and (Use, a.html#s2) give the
                            // titles [service title, Intro, Use] and the targets [a.html,
                            // a.html#s1, a.html#s2].
                            for (int i = 0; i < arr.length(); i++) {
                                titleList.add(arr.getJSONObject(i).getString("title"));
                                targetList.add(arr.getJSONObject(i).getString("target"));
                            }
                        } catch (JSONException e) {
                            // Entries read before the failure are kept and shown.
                            e.printStackTrace();
                        }
                    }
                    String[] titleArray = titleList.toArray(new String[titleList.size()]);
                    // Each row is inflated from connect_toc_item, with the title placed in
                    // tocItemName.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ConnectServiceContentTabletActivity.this, R.layout.connect_toc_item, R.id.tocItemName, titleArray);
                    views.contentList.setAdapter(adapter);

                    views.contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                            try {
                                final String targetUrl = "file://" + service.getServiceFolder() + File.separator + "BAL" + File.separator + targetList.get(position);
                                String jsCall = null;
                                // Only targets with '#' get a scroll script. For a.html#s2 the div
                                // id is "s2", and the page is scrolled to 10 pixels above that
                                // element's top.
                                if(targetUrl.indexOf("#")>=0)
                                {
                                    String divName = targetUrl.substring(targetUrl.lastIndexOf("#")+1);
                                    String offsetTag = "document.getElementById(\""+ divName +"\").offsetTop";
                                    jsCall = "window.scrollTo(0, "+ offsetTag +" - 10.0);";
                                }
                                // JavaScript is switched on before loading, so the scroll script
                                // can run once the page is finished.
                                views.contentWebView.getSettings().setJavaScriptEnabled(true);
                                views.contentWebView.loadUrl(targetUrl);
                                final String scrollScript = jsCall;
                                // A new client is set on every tap and replaces the one before it,
                                // so a scroll still pending from an earlier tap is dropped.
                                views.contentWebView.setWebViewClient(new WebViewClient() {

                                    // pendingScroll makes the scroll run once; a later
                                    // onPageFinished for the same client skips it.
                                    private String pendingScroll = scrollScript;

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        try {
                                            // WebViewHelper.onPageLoaded runs on every finished
                                            // page, before any scroll.
                                            WebViewHelper.onPageLoaded(view);
                                            if(pendingScroll != null)
                                            {
                                                views.contentWebView.evaluateJavascript(scrollScript, null);
                                                // we only can scroll if the page is loaded
                                                pendingScroll = null;
                                            }
                                            super.onPageFinished(view, url);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    // show that no Service Package is available
                    views.emptyText.setVisibility(View.VISIBLE);
                    // The empty text replaces the list when the service has no package.
                    views.contentList.setVisibility(View.GONE);
                }
            }

            IntentFilter intentFilter = new IntentFilter();
            // Only the connectivity change action is received; the receiver ignores the intent's
            // extras.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try
                    {
                        // The current state comes from GTKApp.isNetworkConnected on each
                        // broadcast.
                        boolean isConnected = ((GTKApp)(AppApplication.getAppContext())).isNetworkConnected();
                        if(isConnected)
                        {
                            views.videoCard.setEnabled(true);
                            views.videoCard.setAvailability(GTKCardView.Availability.AVAILABLE);
                            // Going online puts the service title back as the caption; going
                            // offline replaces it with the offline string.
                            views.videoCard.setCaption(service.getTitle());
                        }
                        else
                        {
                            views.videoCard.setEnabled(false);
                            views.videoCard.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);
                            views.videoCard.setCaption(getResources().getString(R.string.offline));
                        }
                    } catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // Registered against this activity; onDestroy must unregister it, or the receiver
            // outlives the activity.
            registerReceiver(connectivityReceiver, intentFilter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();
            // connectivityReceiver is still null if onCreate failed before creating it.
            if (connectivityReceiver != null) {
                try {
                    // An unregister failure is only logged at debug level, for example when
                    // onCreate failed between creating the receiver and registering it.
                    unregisterReceiver(connectivityReceiver);
                } catch (Exception e) {
                    Log.d("Exception", e.getLocalizedMessage());
                }
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Linear search by exact name; the first match wins when names repeat, and null is returned
     * when the list is null or nothing matches.
     */
    private ConnectService findServiceByName(String name){
        if (this.packageData.connectServices != null) {
            for (ConnectService service : this.packageData.connectServices) {
                if (service.getName().equals(name)) {
                    return service;
                }
            }
        }
        return null;
    }
}
