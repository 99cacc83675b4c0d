/*
 * Shows one content file for the selected car by placing a single ContentDetailFragment in the
 * fragmentLayout container. ContentAreaActivity.openContentView starts it when there is no details
 * pane, and the intent carries the title, file and scroll offset. The action bar title comes from
 * readContent, and home presses are logged with the package id and the file path.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.gui.ActionBarController;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

/**
 * Single-pane screen that shows one content file in a ContentDetailFragment.
 */
public class ContentViewActivity extends BaseActivity {
    ContentStore packageInfo = null;
    String contentFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            applyOrientation();

            super.onCreate(savedInstanceState);
            setContentView(R.layout.tab_fragment);

            GTKApp app = (GTKApp) AppApplication.getAppContext();
            packageInfo = app.getSelectedCar();

            String title = "";
            Integer y = 0;

            Bundle bb = getIntent().getExtras();
            if (bb != null) {
                // A missing CONTENT_FILE extra leaves contentFile null here, and a null file also
                // skips the title lookup below.
                contentFile = bb.getString("CONTENT_FILE");
                title = bb.getString("CONTENT_TITLE", "");

                y = bb.getInt("CONTENT_SCROLLY", y);
                // The title is recomputed when it is null, empty or a .html name, but only when a
                // file is known.
                if (title == null || title.length() == 0 || title.endsWith(".html"))
                    if (contentFile != null)
                        title = (readContent(contentFile, packageInfo, true));
            }

            actionBarHelper.setBookmarkVisible(false);
            actionBarHelper.homeListener = new ActionBarController.HomeClickCallback() {

                @Override
                public final void onHomeClick() {
                    EventLogger logger = EventLogger.getInstance();
                     logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.NAVIGATION,
                                TrackingConstants.EventLabel.NAVIGATION,
                                "'"+"\"packageid\":\"" + packageInfo.contentId+"\",\"button\":\"" + "home"+"\",\"filepath\":\"" + contentFile +"\"'");

                }
            };

            try {
                // Unlike the fragment title, the action bar title is read with the last argument
                // false, and an empty result keeps the current action bar title.
                String stitle = readContent(contentFile, packageInfo, false);
                if (stitle != null && stitle.length() > 0)
                    actionBarHelper.setContentAreaTitle(stitle);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The fragment is added on every onCreate, including after a recreation.
            ContentDetailFragment showFragment = new ContentDetailFragment();
            Bundle bun = new Bundle(2);

            bun.putString("CONTENT_TITLE", title);
            bun.putString("CONTENT_FILE", contentFile);
            bun.putInt("CONTENT_SCROLLY", y);

            showFragment.setArguments(bun);

            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // replace with our new fragments
            trans.replace(R.id.fragmentLayout, showFragment);
            trans.commitAllowingStateLoss();

        } catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    public void onRestart() {
        try {
            super.onRestart();
            Log.i(ContentViewActivity.class.toString(), "ContentViewActivity: restarted");
            // Returning to a stopped instance rebuilds it completely, so onCreate runs again with
            // the intent extras and a fresh fragment.
            recreate();
        } catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            applyOrientation();
        } catch (Throwable e) {e.printStackTrace();}
    }
}
