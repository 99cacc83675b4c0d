/*
 * Hosts the content area for the selected car, either as a phone layout without a details pane or
 * as a two-pane layout with a navigation list and a details pane. onCreate reads the title, file,
 * car name and scroll offset from the launching intent. On the first two-pane creation it fills
 * both panes with a ContentListFragment and a ContentDetailFragment. openContentView then either
 * starts ContentViewActivity or swaps the details pane on the back stack, and onBackPressed pops
 * that stack while logging the move. Navigation presses go to the EventLogger as quoted JSON-like
 * strings that hold the package id.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.ActionBarController;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.io.File;

public class ContentAreaActivity extends BaseActivity {

    String packageName = "de.garvatia.gtk";
    /**
     * Path of the content file taken from the CONTENT_FILE extra; it stays empty when the extra is
     * absent, and the home-click logger reads it later.
     */
    String contentFile = "";

    @Override
    public final void openContentView(String contentTitle, String contentFilePath) {
        try {
            final FragmentManager fragman = getSupportFragmentManager();

            // A missing details pane means the single-pane layout is in use, so the content opens
            // in its own activity rather than in a fragment.
            if (fragman.findFragmentById(R.id.details_frag) == null) {
                // Launch new activity
                Intent intent = new Intent(ContentAreaActivity.this, ContentViewActivity.class);
                intent.putExtra("CONTENT_TITLE", contentTitle);
                intent.putExtra("CONTENT_FILE", contentFilePath);
                startActivity(intent);
            } else {
                // two-pane layout: show the content in the details pane
                ContentDetailFragment showFrag = new ContentDetailFragment();
                Bundle bun = new Bundle(2);
                bun.putString("CONTENT_TITLE", contentTitle);
                bun.putString("CONTENT_FILE", contentFilePath);

                showFrag.setArguments(bun);
                final FragmentTransaction trans = fragman.beginTransaction();
                // Adding to the back stack lets onBackPressed return to the previously shown
                // content instead of leaving the activity.
                trans.replace(R.id.details_frag, showFrag).addToBackStack(null);
                // Commits even after the activity state was saved, accepting that this change may
                // be lost if the activity is then restored.
                trans.commitAllowingStateLoss();
                actionBarHelper.setTitle(ContentDetailFragment.getCurrentTitle());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {

        try {
            if (GTKApp.isTablet()) {
                EventLogger logger = EventLogger.getInstance();
                GTKApp app = (GTKApp) AppApplication.getAppContext();

                String packageID = app.getSelectedCar().contentId;

                // The source path is read before super.onBackPressed pops the back stack and the
                // target path after it, so the two name the file being left and the file returned
                // to.
                ContentDetailFragment detailFragment = (ContentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.details_frag);
                String source = detailFragment.contentFile;


                super.onBackPressed();

                detailFragment = (ContentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.details_frag);
                String target = detailFragment.contentFile;
                // An empty source path is logged as a home press without a target; otherwise,
                // leaving a.html for b.html logs button back with filepath a.html and targetpath
                // b.html.
                if (source.equals(""))
                    logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.NAVIGATION,
                                TrackingConstants.EventLabel.NAVIGATION,
                                "'"+"\"packageid\":\"" + packageID+"\",\"button\":\"" + "home"+"\",\"filepath\":\"" + source +"\"'");
                else
                    logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.NAVIGATION,
                                TrackingConstants.EventLabel.NAVIGATION,
                                "'"+"\"packageid\":\"" + packageID+"\",\"button\":\"" + "back"+"\",\"filepath\":\"" + source +"\",\"targetpath\":\"" + target+"\"'");
            } else
                actionBarHelper.performHomeClick();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // Orientation is applied before super.onCreate builds the screen, and again in
            // onResume.
            applyOrientation();

            super.onCreate(savedInstanceState);
            setContentView(R.layout.content_area);

            final GTKCardView button = (GTKCardView)findViewById(R.id.contentTipsBtn);

            String title = "";
            Integer y = 0;

            Bundle bb = getIntent().getExtras();

            if (bb != null) {
                bb.getString("path");

                if (bb.containsKey("CONTENT_TITLE"))
                    title = bb.getString("CONTENT_TITLE");
                if (bb.containsKey("CONTENT_FILE"))
                    contentFile = bb.getString("CONTENT_FILE");
                 // A uniqueName extra switches the app's selected car before the home listener or
                 // the fragments created below look up the selected car.
                 if (bb.containsKey("uniqueName")) {
                    String uname = bb.getString("uniqueName");
                    GTKApp app = (GTKApp) AppApplication.getAppContext();
                    app.setSelectedCar(uname);
                }
                if (bb.containsKey("CONTENT_SCROLLY"))
                    y = bb.getInt("CONTENT_SCROLLY");
                // A missing title, or a title that is itself a .html name, is replaced by the
                // title that readContent derives from the content file.
                if (title.length() == 0 || (title.endsWith(".html") && contentFile != null))
                    title = (readContent(contentFile, null, true));
            }

            actionBarHelper.setBookmarkVisible(false);
            actionBarHelper.homeListener = new ActionBarController.HomeClickCallback() {
                @Override
                public final void onHomeClick() {
                    EventLogger logger = EventLogger.getInstance();
                    // Tablets log the current file path with the home press; phones log only the
                    // package id and the button.
                    if (GTKApp.isTablet())
                        logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                            TrackingConstants.TrackingAction.Select,
                            TrackingConstants.TrackingTarget.NAVIGATION,
                            TrackingConstants.EventLabel.NAVIGATION,
                            "'"+"\"packageid\":\"" + ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId+"\",\"button\":\"" + "home"+"\",\"filepath\":\"" + contentFile +"\"'");
                    else
                        logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.NAVIGATION,
                                TrackingConstants.EventLabel.NAVIGATION,
                                "'"+"\"packageid\":\"" + ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId+"\",\"button\":\"" + "home"+"\"'");
                }
            };

            BaseTabFragment details = (BaseTabFragment) getSupportFragmentManager().findFragmentById(R.id.details_frag);

            // Fragments are added only on first creation in the two-pane layout; after a restore
            // the fragment manager brings back the earlier ones, so they are not rebuilt here.
            if (savedInstanceState == null && details != null) {
                // During initial setup, plug in the details fragment.

                ContentDetailFragment showFragment = new ContentDetailFragment();
                Bundle bun = new Bundle(2);

                bun.putString("CONTENT_TITLE", title);
                bun.putString("CONTENT_FILE", contentFile);
                // The scroll offset from the intent is passed on, or 0 when the extra is absent.
                bun.putInt("CONTENT_SCROLLY", y);

                showFragment.setArguments(bun);

                //replace the left fragment with navigation tree
                ContentListFragment selectionFragment = new ContentListFragment();
                bun = new Bundle(1);

                // The list fragment gets only the file path, which it uses to mark and reveal the
                // matching tree node.
                bun.putString("CONTENT_FILE", contentFile);

                selectionFragment.setArguments(bun);


                final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.list_frag, selectionFragment);

                // replace with our new fragments
                trans.replace(R.id.details_frag, showFragment);
                trans.commitAllowingStateLoss();
            }

            // check if we have any DYK cards for this car
            GTKApp app = (GTKApp) AppApplication.getAppContext();
            ContentStore store = app.loadSavedCar();
            DownloadPackage pack = app.getContentManager().getPackageByName(store.contentId);

            // The tips button stays visible only when the package content folder has a dyk entry;
            // ContentListFragment may also hide it when the package has no connect URL.
            File dykF = new File(pack.androidPathContent + File.separator + "dyk");
            if (!dykF.exists())
                button.setVisibility(View.GONE);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            // Orientation is reapplied each time the activity returns to the foreground.
            applyOrientation();
        } catch (Throwable e) {e.printStackTrace();}
    }
}
