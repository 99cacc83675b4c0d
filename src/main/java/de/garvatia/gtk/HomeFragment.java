/*
 * Shows the home screen for the saved car package: a no-content panel when no car is saved,
 * otherwise a large flippable card, four small cards and an index search list. onCreate looks up
 * two tree entries of the saved car. onCreateView binds the views into HomeViews, selects a first
 * completed or in-progress package through the activity when none is saved, calls loadContent and
 * registers a receiver for "FLIP_CARD" broadcasts that animate the large card and swap its child
 * fragment. loadContent, also reached through refreshData, rereads the saved car, switches
 * layouts, wires card and search listeners and registers a per-package download receiver;
 * onDestroy unregisters both receivers. Nearly every callback catches Throwable and only prints
 * it, so a failure leaves the screen partly set up rather than ending the app.
 */
package de.garvatia.gtk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.IndexAdapter;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.fragment.FrontFragment;
import de.garvatia.gtk.fragment.VinBackFragment;
import de.garvatia.gtk.gui.ActionBarController;
import de.garvatia.gtk.gui.TabLayoutUtils;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.KeypadState;
import de.garvatia.gtk.model.TreeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment Home to represent a car model.
 */
public final class HomeFragment extends BaseTabFragment {
    /**
     * Tag for the Log.d calls in refreshData and onCreateView; the receiver clean-up code logs
     * under the tag "Exception" instead.
     */
    String logTag = "de.garvatia.gtk";
    /**
     * Static, so the index of the expanded search group is shared by every instance and outlives a
     * recreated view; -1 means no group is expanded. The expand listener collapses the previous
     * group before storing the new index, which keeps at most one group open.
     */
    private static int currentExpandedGroup = -1;
    /**
     * Receiver for "DOWNLOAD_INFO_<package name>" broadcasts. It is created on each loadContent
     * pass whose package is not yet completed, after unregistering the previous one, and
     * unregistered again on "movieReady", on a pass that finds the package completed, and in
     * onDestroy.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Content manager taken from the app in onCreateView and refreshData; loadContent uses it for
     * getPackageByName and getBitmap, so it has to be set before loadContent gets past the
     * saved-car check.
     */
    protected ContentPackageManager dataStore;
    /**
     * Receiver for "FLIP_CARD" broadcasts, registered on the activity in each onCreateView after
     * the previous one is unregistered.
     */
    private BroadcastReceiver flipReceiver;
    /**
     * Created anew on each loadContent pass that finds the search views; the text watcher rewrites
     * its groups array in place and then notifies it.
     */
    private IndexAdapter searchAdapter;
    /**
     * Download package whose name equals selectedPackage.contentId; when the manager has none,
     * loadContent skips all card setup and only wires the search views.
     */
    protected DownloadPackage selectedEntry;
    /**
     * Saved car as returned by loadSavedCar, reread by findEntries, refreshData, onCreateView and
     * loadContent. The click listeners read this field when they fire, so they see the latest
     * value, not the one current when they were set.
     */
    protected ContentStore selectedPackage;
    private View rootView;
    private TreeItem pcEntry;
    /**
     * Entry of the saved car's "phone" component whose file contains "dyk"; files containing "/pc"
     * are taken for pcEntry first, so a file holding both lands only there.
     */
    private TreeItem dykEntry;
    /**
     * Time of the last ACTION_DOWN on the no-content text, compared on ACTION_UP to detect a press
     * longer than 4000 ms.
     */
    private long lastTouchTime;
    /**
     * Created once per fragment instance; its fields are rebound on every onCreateView, so
     * listeners that read them use the current view tree.
     */
    HomeViews views = new HomeViews();

    /**
     * Holder for the views looked up in onCreateView. A field stays null when the layout lacks the
     * id, which is why several uses check for null first.
     */
    static final class HomeViews {
        ViewGroup noContentLayout;
        TextView noContentInfo;
        ImageView noContentImage;
        ViewGroup withContentLayout;
        GTKCardView fullVideoButton;
        GTKCardView smallTopLeftButton;
        GTKCardView smallTopRightButton;
        GTKCardView smallBottomRightButton;
        GTKCardView smallBottomLeftButton;
        ExpandableListView indexSearchList;
        ViewGroup indexSearchLayout;
        EditText indexSearchInput;
        ImageView bookmarkButton;
        ImageView voiceAssistantButton;
        ImageView indexSearchClear;
    }

    /*
        Try to find the PC Entries used for displaying content.
     */
    private void findEntries() {
        // Neither entry is reset before the scan, so a match from an earlier package stays when
        // the new one has none, and when several entries match, the last one wins. Example: files
        // "/pc/index" and "/c/dyk" set pcEntry and dykEntry; "/pc/dyk" sets only pcEntry because
        // the "/pc" test runs first.
        try {
            selectedPackage = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
            if (selectedPackage != null) {
                // Only entries listed under the "phone" component are scanned; entries with a null
                // file are skipped.
                for (TreeItem item : selectedPackage.loadComponentEntries("phone")) {
                    String topic = item.file;
                    if (topic != null) {
                        if (topic.contains("/pc")) {
                            pcEntry = item;
                        } else if (topic.contains("dyk")) {
                            dykEntry = item;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Don't crash
            t.printStackTrace();
        }
    }

    /**
     * Public entry point for re-rendering after the selection changes. It refreshes dataStore and
     * selectedEntry only when a car is saved, then calls loadContent(false, true), which replaces
     * rather than adds the front fragment and sets the top card listeners again. Before
     * onCreateView has run, rootView is null and loadContent returns without touching anything.
     */
    public void refreshData() {
        try {
            Log.d(logTag, "Refresh Data");
            // Selected Car stores select contentpackageid
            selectedPackage = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
            if (selectedPackage != null) {
                dataStore = ((GTKApp) AppApplication.getAppContext()).getContentManager();
                selectedEntry = dataStore.getPackageByName(selectedPackage.contentId);
            }
            loadContent(false, true);
        } catch (Throwable t) {
            // Don't crash
            t.printStackTrace();
        }
    }

    /**
     * Runs before onCreateView, so pcEntry and dykEntry are normally known before the first
     * loadContent; loadContent calls findEntries again when pcEntry is still null, as happens when
     * the car is saved only later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            findEntries();
        } catch (Throwable t) {
            // Don't crash
            t.printStackTrace();
        }
    }

    /**
     * Binds the views, adjusts guidelines on 7-inch tablets, hands the bookmark button to the
     * activity, picks a default package when none is saved, loads content and registers the flip
     * receiver. Any Throwable escaping these steps makes the method return a plain TextView
     * holding the error message in place of the layout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        try {
            Log.d(logTag, "HomeFragment.onCreateView");
            
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.home_layout, container, false);

            // Every lookup is redone on each onCreateView, replacing references to the views of an
            // earlier, destroyed view tree.
            views.noContentLayout = rootView.findViewById(R.id.noContentLayout);
            views.noContentInfo = rootView.findViewById(R.id.noContentInfo);
            views.noContentImage = rootView.findViewById(R.id.noContentImage);
            views.withContentLayout = rootView.findViewById(R.id.withContentLayout);
            views.fullVideoButton = rootView.findViewById(R.id.fullVideoButton);
            views.smallTopLeftButton = rootView.findViewById(R.id.smallHomeTopLeftBtn);
            views.smallTopRightButton = rootView.findViewById(R.id.smallHomeTopRightBtn);
            views.smallBottomRightButton = rootView.findViewById(R.id.smallHomeBottomRightBtn);
            views.smallBottomLeftButton = rootView.findViewById(R.id.smallHomeBottomLeftBtn);
            views.indexSearchList = rootView.findViewById(R.id.indexSearchList);
            views.indexSearchLayout = rootView.findViewById(R.id.indexSearchLayout);
            views.indexSearchClear = rootView.findViewById(R.id.indexSearchClear);
            views.indexSearchInput = rootView.findViewById(R.id.indexSearchInput);
            views.bookmarkButton = rootView.findViewById(R.id.bookmarkButton);
            views.voiceAssistantButton = rootView.findViewById(R.id.voiceAssistantButton);
            // Hidden at first; loadContent shows it again when the selected entry's hasPsaSupport
            // returns true.
            if (views.voiceAssistantButton != null) {
                views.voiceAssistantButton.setVisibility(View.GONE);
            }

            // On 7-inch tablets the constraint guidelines move to fixed fractions: the horizontal
            // ones to 5%, 72.5% and 95% of the height and the vertical ones to 10% and 90% of the
            // width. Each guideline id has to exist in the layout, or the call throws and the
            // outer catch replaces the whole screen with the error text.
            if (GTKApp.isTablet() && GTKApp.is7Inch()) {
                // Adjust position of Home buttons for 7inch tablet
                Guideline guideline = rootView.findViewById(R.id.horizontal_10);
                guideline.setGuidelinePercent(0.05f);
                guideline = rootView.findViewById(R.id.horizontal_70);
                guideline.setGuidelinePercent(0.725f);
                guideline = rootView.findViewById(R.id.horizontal_90);
                guideline.setGuidelinePercent(0.95f);
                guideline = rootView.findViewById(R.id.vertical_20);
                guideline.setGuidelinePercent(0.1f);
                guideline = rootView.findViewById(R.id.vertical_80);
                guideline.setGuidelinePercent(0.9f);
            }

            // Set a default title for the action bar
            final ActionBarController controller = getGuiController();
            // Sets the content-area title to the controller's own title, then hides the action bar
            // for the home screen.
            controller.setContentAreaTitle(controller.getTitle());
            ActionBarController.setVisible(getGuiController().views.actionBar, false);

            final FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MCPActivity) {
                MCPActivity mcpActivity = (MCPActivity) activity;
                ImageView favouritesDummy = views.bookmarkButton;
                if (favouritesDummy != null) {
                    // make header icon visible
                    favouritesDummy.setVisibility(View.VISIBLE);

                    // The header colour is updated only when the activity held no header icon
                    // before, that is, for the first view handed over to this activity; later
                    // views keep the colour already set.
                    boolean needsColorUpdate = mcpActivity.headerIcon == null;
                    // hand the header icon over to the activity
                    // TODO clean-up ugly hook
                    mcpActivity.headerIcon = favouritesDummy;
                    // The activity keeps a reference to this view's bookmark button and replaces
                    // it on every onCreateView, so a click always reaches the listener of the
                    // newest view.
                    mcpActivity.headerIcon.setOnClickListener(new BookmarksButtonListener(mcpActivity));
                    if (needsColorUpdate) {
                        ContentStore currentCar = ((GTKApp) AppApplication.getAppContext())
                                .getSelectedCar();
                        if (currentCar != null) {
                            mcpActivity.updateHeaderColor(currentCar.contentId);
                        }
                    }
                }
                // Position the no-content image relative to the tabs
                int pageCount = mcpActivity.getPageCount();
                float tabOffset = TabLayoutUtils.computeTabOffset(mcpActivity, pageCount, mcpActivity.tabLayout);
                views.noContentImage.setX(tabOffset);
            }

            // Emptying the input makes the text watcher see a deletion down to empty text, which
            // hides the result list and the keyboard and shows the cards again.
            views.indexSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    try {
                        views.indexSearchInput.setText("");
                    } catch (Throwable t) {
                        // Don't crash
                        t.printStackTrace();
                    }
                }
            });

            dataStore = ((GTKApp) AppApplication.getAppContext()).getContentManager();

            selectedPackage = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
            // With no saved car, the first package in the Completed state is handed to the
            // activity's StringFlagCallback; failing that, the first package in InProgressMovie.
            // With neither, nothing is selected and loadContent shows the no-content panel. The
            // activity must implement StringFlagCallback, or the cast throws into the outer catch.
            if (selectedPackage == null) {
                // get first available car instead
                List<DownloadPackage> completed = dataStore
                        .getPackagesByState(DownloadPackage.DownloadState.PGDownloadStateCompleted);
                if (completed.size() > 0) {
                    StringFlagCallback stringFlagCallback = (StringFlagCallback) getActivity();
                    stringFlagCallback.onSelected(completed.get(0).name, false);
                } else {
                    completed = dataStore
                            .getPackagesByState(DownloadPackage.DownloadState.PGDownloadStateInProgressMovie);
                    if (completed.size() > 0) {
                        StringFlagCallback stringFlagCallback = (StringFlagCallback) getActivity();
                        stringFlagCallback.onSelected(completed.get(0).name, false);
                    }
                }

            }
            try {
                // addFragment is true only on a first creation; when state is restored the
                // fragment manager brings back the card's child fragment, so loadContent replaces
                // it instead of adding a second FrontFragment on top.
                loadContent((savedInstanceState == null), true);
            } catch (Throwable t) {
                // Don't crash
                t.printStackTrace();
            }

            //Create a filter.
            IntentFilter intentFilter = new IntentFilter();
            // Add action
            intentFilter.addAction("FLIP_CARD");

            // Create Broadcast Receiver; the one of an earlier view is unregistered first, so only
            // one stays registered
            if (flipReceiver != null) {
                // Unregistering a receiver that is no longer registered throws, which is caught
                // and logged here so registration can continue.
                try {
                    activity.unregisterReceiver(flipReceiver);
                } catch (Exception e) {
                    final String msg = e.getLocalizedMessage();
                    Log.d("Exception", msg);
                }
            }
            // Each FLIP_CARD broadcast runs a six-step animation on the large card and swaps its
            // child fragment halfway, while the card is edge-on.
            flipReceiver = new BroadcastReceiver() {
                @RequiresApi (api = 21)
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // With the extra missing, spinLeft defaults to false, giving a rotation to
                        // the right.
                        final boolean spinLeft = intent.getBooleanExtra(
                                        "FLIP_CARD_SPIN_LEFT", false);
                        final String newFragment = intent.getStringExtra(
                                        "FLIP_CARD_NEW_FRAGMENT");

                        try {
                            // The sign sets the turn direction. Example: spinLeft true gives a
                            // first rotation of 0 to -90 degrees and a second of 90 to 0; false
                            // gives 0 to 90 and then -90 to 0.
                            final int orientation = spinLeft ? -1 : 1;
                            // Animation
                            // Decrease and increase elevation

                            float startElevation = 0;
                            // The elevation at the moment of the broadcast is the value the card
                            // drops from and returns to; without a card it stays 0 and the
                            // elevation steps change nothing.
                            if (views.fullVideoButton != null) {
                                startElevation = views.fullVideoButton.getElevation();
                            }

                            // One listener serves both elevation animators and writes each
                            // animated value straight to the card.
                            ValueAnimator.AnimatorUpdateListener ElevationUpdateListener =
                                    new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(
                                                final ValueAnimator valueAnimator) {
                                            try {
                                                if (views.fullVideoButton != null) {
                                                    views.fullVideoButton
                                                            .setElevation((Float) valueAnimator
                                                                    .getAnimatedValue());
                                                }
                                            } catch (Throwable t) {
                                                // Don't crash
                                                t.printStackTrace();
                                            }
                                        }
                                    };

                            // downAnim lowers the card to zero elevation before it turns; upAnim
                            // lifts it back to the starting elevation after the turn.
                            ValueAnimator downAnim = ValueAnimator.ofFloat(startElevation, 0);
                            downAnim.addUpdateListener(ElevationUpdateListener);
                            ValueAnimator upAnim = ValueAnimator.ofFloat(0, startElevation);
                            upAnim.addUpdateListener(ElevationUpdateListener);

                            ValueAnimator.AnimatorUpdateListener ScaleUpdateListener =
                                    new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(
                                                final ValueAnimator animation) {
                                            if (views.fullVideoButton != null) {
                                                // Scale is 1 minus the animated value times 0.01;
                                                // with values from 0 to 40 the card shrinks to 0.6
                                                // and grows back. Example: value 20 gives 1 - 0.2 =
                                                // 0.8. Y copies X so the card keeps its proportions.
                                                views.fullVideoButton.setScaleX(
                                                        (float) (1 - (Float) animation.getAnimatedValue()
                                                                * 0.01));
                                                views.fullVideoButton.setScaleY(
                                                        views.fullVideoButton.getScaleX());
                                            }
                                        }
                                    };

                            // downScaleAnim shrinks before the turn and upScaleAnim restores full
                            // size after it, since both drive the same listener in opposite
                            // directions.
                            ValueAnimator downScaleAnim = ValueAnimator.ofFloat(0, 40);
                            downScaleAnim.addUpdateListener(ScaleUpdateListener);
                            ValueAnimator upScaleAnim = ValueAnimator.ofFloat(40, 0);
                            upScaleAnim.addUpdateListener(ScaleUpdateListener);

                            // Rotation
                            ValueAnimator.AnimatorUpdateListener RotationUpdateListener =
                                    new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(
                                                final ValueAnimator animation) {
                                            try {
                                                if (views.fullVideoButton != null) {
                                                    // Rotation about the vertical axis gives the
                                                    // card-turning effect.
                                                    views.fullVideoButton.setRotationY(
                                                            (Float) animation.getAnimatedValue());
                                                }
                                            } catch (Throwable t) {
                                                // Don't crash
                                                t.printStackTrace();
                                            }
                                        }
                                    };

                            // The first animation turns the card edge-on at 90 degrees; the second
                            // starts from the opposite edge at -90 so the new face turns into view
                            // and ends flat at 0.
                            final ValueAnimator firstAnim =
                                    ValueAnimator.ofFloat(0, orientation * 90);
                            firstAnim.addUpdateListener(RotationUpdateListener);
                            final ValueAnimator secondAnim =
                                    ValueAnimator.ofFloat(orientation * -90, 0);
                            secondAnim.addUpdateListener(RotationUpdateListener);
                            // Play all animations one after another
                            AnimatorSet rotationAnimation = new AnimatorSet();
                            // Swapping at the end of the first rotation, while the card is
                            // edge-on, hides the change; commitNow applies it at once, before the
                            // second rotation starts drawing.
                            firstAnim.addListener(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(final Animator animation) {
                                    try {
                                        // Swap the card's fragment while it is turned sideways
                                        Fragment newFragmentInstance;
                                        String tag;
                                        // "NEW_FRAGMENT_FRONT" maps to FrontFragment with tag
                                        // "FRONT_FRAG_TAG" and "NEW_FRAGMENT_BACK" to
                                        // VinBackFragment with tag "BACK_FRAG_TAG". Any other
                                        // value throws into the catch below, so the card turns
                                        // back with its old content.
                                        switch (newFragment) {
                                        case "NEW_FRAGMENT_FRONT":
                                            newFragmentInstance = new FrontFragment();
                                            tag = "FRONT_FRAG_TAG";
                                            break;
                                        case "NEW_FRAGMENT_BACK":
                                            newFragmentInstance = new VinBackFragment();
                                            tag = "BACK_FRAG_TAG";
                                            break;
                                        default:
                                            throw new RuntimeException(
                                                    "Could not find Fragment to show");
                                        }

                                        // The card view itself serves as the container, so the
                                        // fragment it holds is what turns with it.
                                        getChildFragmentManager().beginTransaction()
                                                .replace(R.id.fullVideoButton,
                                                        newFragmentInstance, tag).commitNow();
                                    } catch (Throwable t) {
                                        // Don't crash
                                        t.printStackTrace();
                                    }
                                }
                            });

                            // Order of the sequence: lower the elevation, shrink, turn away, turn
                            // in, grow, raise the elevation.
                            rotationAnimation.playSequentially(downAnim, downScaleAnim, firstAnim,
                                    secondAnim, upScaleAnim, upAnim);
                            // Two seconds are split evenly over the children: 2000 / 6 = 333 ms
                            // each by integer division, 1998 ms in total.
                            rotationAnimation
                                    .setDuration((2 * 1000) / rotationAnimation.getChildAnimations()
                                            .size());
                            rotationAnimation.start();
                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                    } catch (Throwable t) {
                        // Don't crash
                        t.printStackTrace();
                    }
                }
            };

            // Register the broadcast receiver with the intent filter object.
            activity.registerReceiver(flipReceiver, intentFilter);
            // The receiver stays registered on the activity until the next onCreateView replaces
            // it or onDestroy removes it.
            return rootView;
        } catch (Throwable t) {
            // Make sure app does NOT CRASH
            System.gc();
            // Calls System.gc() before printing, then returns a TextView that shows the
            // Throwable's message as the whole screen.
            t.printStackTrace();
            TextView errorView = new TextView(getContext());
            errorView.setText(t.getMessage());
            return errorView;
        }
    }

    /**
     * addFragment chooses between adding and replacing the front fragment, and isRoot whether the
     * two top cards get listeners. onCreateView passes (savedInstanceState == null, true) and
     * refreshData passes (false, true), so the top listeners are set on every call that gets that
     * far. The method returns at once while no view exists.
     */
    private void loadContent(final boolean addFragment, final boolean isRoot) {
        try {
            if (rootView == null) {
                return;
            }

            // The saved car is read again here, not taken from the field, so the no-content layout
            // reflects the current selection; the field follows it for the content below.
            selectedPackage = ((GTKApp) AppApplication.getAppContext()).loadSavedCar();
            // No saved car: cards and search are hidden, the no-content panel is shown and its
            // text gets a long-press handler; the method returns before any card, search or voice
            // setup.
            if (selectedPackage == null) {
                views.withContentLayout.setVisibility(View.GONE);
                views.indexSearchLayout.setVisibility(View.GONE);
                views.noContentLayout.setVisibility(View.VISIBLE);
                views.noContentInfo.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                try {
                                    // Returning true on ACTION_DOWN is what makes the view receive
                                    // the matching ACTION_UP.
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        lastTouchTime = System.currentTimeMillis();
                                        return true;
                                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // A press held for more than 4000 ms replaces the text
                                        // with the content manager's getPibUrl value for 10
                                        // seconds, then onFinish puts R.string.noContent back;
                                        // onTick is left empty, so the timer only acts at its end.
                                        if (System.currentTimeMillis() - lastTouchTime > 4000) {
                                            final TextView tv = (TextView) view;
                                            GTKApp app = (GTKApp)AppApplication.getAppContext();
                                            tv.setText(app.getContentManager().getPibUrl());
                                            new CountDownTimer(10000, 10000) {
                                                public void onTick(long millisUntilFinished) {
                                                }

                                                public void onFinish() {
                                                    tv.setText(R.string.noContent);
                                                }
                                            }.start();
                                            return true;
                                        }
                                    }
                                } catch (Throwable t) {
                                    // Don't crash
                                    t.printStackTrace();
                                }
                                // Shorter presses and other actions are not consumed.
                                return false;
                            }
                        });
                return;
            } else {
                views.noContentLayout.setVisibility(View.GONE);
                views.withContentLayout.setVisibility(View.VISIBLE);
                views.indexSearchLayout.setVisibility(View.VISIBLE);
            }
            // A null entry skips the whole card block below, but the search views are still wired
            // afterwards.
            selectedEntry = dataStore.getPackageByName(selectedPackage.contentId);
            final Activity activity = getActivity();
            if (selectedEntry != null && activity != null) {
                // Looks up the entries again when none was found in onCreate, for instance when
                // the car was saved only after that.
                if (pcEntry == null) {
                    findEntries();
                }

                try {
                    // The bitmap key joins "movie_thumb_car_pad_" with the model key, e.g. model
                    // key "abc" gives "movie_thumb_car_pad_abc"; if loading fails, the card keeps
                    // the background it had.
                    views.smallTopLeftButton.setBackground(
                            dataStore.getBitmap("movie_thumb_car_pad_" + selectedEntry.modelKey));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The bottom-left card acts only when pcEntry's file contains "ipic"; it then
                // opens the package view with type "IPIC" and the car's content id, otherwise the
                // tap does nothing.
                views.smallBottomLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        try {
                            // Trigger IPIC menu
                            if (pcEntry.file != null && pcEntry.file.contains("ipic")) {
                                // Do not open PackageView if no packageid/selectedPackage is available
                                if (selectedPackage != null) {
                                    // The bundle carries the "type" and "packageid" keys passed to
                                    // openPackageView.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("type", "IPIC");
                                    bundle.putString("packageid", selectedPackage.contentId);

                                    // Log Event
                                    EventLogger.getInstance().logEvent(TrackingConstants.EventType.Home,
                                            TrackingConstants.TrackingAction.Select,
                                            TrackingConstants.TrackingTarget.Button,
                                            TrackingConstants.EventLabel.Ipic,
                                            "'\"packageid\":\"" + selectedPackage.contentId + "\"'");

                                    ((MCPActivity) activity).openPackageView(bundle);
                                }
                            }
                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                    }
                });
                // The bottom-right card chooses by hasConnectUrl, the same test that sets its
                // image and caption further down: the connect services activity (tablet or phone
                // variant), otherwise the dyk entry's package view.
                views.smallBottomRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        try {
                            // Log Event
                            EventLogger eventLogger = EventLogger.getInstance();

                            // Trigger DYK or Services
                            if (selectedEntry.hasConnectUrl()) {
                                final Intent intent;
                                if (GTKApp.isTablet()) {
                                    intent = new Intent(activity,
                                            ConnectServicesTabletActivity.class);
                                } else {
                                    intent = new Intent(activity,
                                            ConnectServicesPhoneActivity.class);
                                }
                                // Log Event
                                eventLogger.logEvent(TrackingConstants.EventType.Home,
                                        TrackingConstants.TrackingAction.Select,
                                        TrackingConstants.TrackingTarget.Button,
                                        TrackingConstants.EventLabel.ConnectServices,
                                        "'\"packageid\":\"" + selectedPackage.contentId + "\"'");

                                startActivity(intent);
                            } else {
                                if (dykEntry != null) {
                                    final String dykPath = dykEntry.file;
                                    if (dykPath != null && dykPath.contains("dyk")) {
                                        Bundle args = new Bundle(1);
                                        // Slashes are removed from the file path, e.g. "/c/dyk"
                                        // becomes "cdyk".
                                        args.putString("DYK",
                                                dykEntry.file.replaceAll("/", ""));
                                        args.putString("type", "DYK");
                                        args.putString("packageid",
                                                selectedPackage.contentId);

                                        // Log Event
                                        eventLogger.logEvent(TrackingConstants.EventType.Home,
                                                TrackingConstants.TrackingAction.Select,
                                                TrackingConstants.TrackingTarget.Button,
                                                TrackingConstants.EventLabel.DidYouKnow,
                                                "'\"packageid\":\"" + selectedPackage.contentId
                                                        + "\"'");

                                        // The event is already logged above, so a tap logs even
                                        // when the activity is not an MCPActivity and nothing
                                        // opens.
                                        if (activity instanceof MCPActivity) {
                                            MCPActivity mcp = (MCPActivity) activity;
                                            mcp.openPackageView(args);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                    }
                });

                // The top buttons get their listeners on the root load and on refreshes, as the root
                // load sets none while no car is saved.
                if (isRoot) {
                    // The top-left card plays a video once the entry is completed: getVideoMain
                    // when dm defines one, otherwise "/c/videoClusters", passed to the activity's
                    // onNameChosen. Before completion a toast reports the video as not downloaded.
                    // The activity is cast to StringCallback without a check here.
                    views.smallTopLeftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            try {
                                // Completion is checked at tap time, so a download that finishes
                                // after this pass makes the card playable without another load.
                                if (selectedEntry.isCompleted()) {
                                    StringCallback stringCallback = (StringCallback) activity;
                                    // Check if videoMain has been defined
                                    String movie = "/c/videoClusters";
                                    if (selectedPackage.dm != null) {
                                        if (selectedPackage.dm.getVideoMain() != null) {
                                            movie = selectedPackage.dm.getVideoMain();

                                        }
                                    }
                                    stringCallback.onNameChosen(movie);

                                    // Log Event
                                    EventLogger.getInstance().logEvent(TrackingConstants.EventType.Home,
                                            TrackingConstants.TrackingAction.Select,
                                            TrackingConstants.TrackingTarget.Button,
                                            TrackingConstants.EventLabel.Video,
                                            "'\"packageid\":\"" + selectedPackage.contentId + "\"'");

                                } else {
                                    Toast.makeText(activity,
                                            getString(R.string.videoNotDownload),
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (Throwable t) {
                                // Don't crash
                                t.printStackTrace();
                            }
                        }
                    });
                    // The top-right card opens "/c/main" through StringCallback, and only when the
                    // activity implements it.
                    views.smallTopRightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View v) {
                            try {
                                if (activity instanceof StringCallback) {
                                    StringCallback stringCallback = (StringCallback) activity;
                                    stringCallback.onNameChosen("/c/main");
                                    // Log Event
                                    EventLogger.getInstance().logEvent(TrackingConstants.EventType.Home,
                                            TrackingConstants.TrackingAction.Select,
                                            TrackingConstants.TrackingTarget.Button,
                                            TrackingConstants.EventLabel.Main,
                                            "'\"packageid\":\"" + selectedPackage.contentId + "\"'");

                                }
                            } catch (Throwable t) {
                                // Don't crash
                                t.printStackTrace();
                            }
                        }
                    });
                }

                // Adding is used on a first creation only; otherwise replacing keeps exactly one
                // front fragment in the card.
                if (addFragment) {
                    if (views.fullVideoButton != null) {
                        final FragmentTransaction trans = getChildFragmentManager()
                                .beginTransaction().add(views.fullVideoButton.getId(),
                                        new FrontFragment(),
                                        "FRONT_FRAG_TAG");
                        // commitAllowingStateLoss avoids an exception when the activity's state is
                        // already saved, at the cost that this change may be missing after a
                        // restore.
                        trans.commitAllowingStateLoss();
                    }
                } else {
                    // Set Video Fragment
                    // Load first view Fragment
                    if (views.fullVideoButton != null) {
                        final FragmentTransaction trans = getChildFragmentManager()
                                .beginTransaction().replace(views.fullVideoButton.getId(),
                                        new FrontFragment(),
                                        "FRONT_FRAG_TAG");
                        trans.commitAllowingStateLoss();
                    }
                }

                // Video Download
                if (selectedEntry.isCompleted()) {
                    // Completed: both video cards are marked available and any earlier download
                    // receiver is unregistered, since no further progress is expected.
                    if (views.fullVideoButton != null) {
                        views.fullVideoButton.setAvailability(
                                GTKCardView.Availability.AVAILABLE);
                    }
                    if (downloadReceiver != null) {
                        try {
                            activity.unregisterReceiver(downloadReceiver);
                        } catch (Exception e) {
                            final String msg = e.getLocalizedMessage();
                            Log.d("Exception", msg);
                        }
                    }
                    views.smallTopLeftButton.setAvailability(
                            GTKCardView.Availability.AVAILABLE);
                } else {
                    // Not completed: the large card is available only when the entry has a
                    // marketing URL, otherwise it shows loading; the top-left card shows loading
                    // until "movieReady" arrives.
                    if (views.fullVideoButton != null) {
                        if (!selectedEntry.hasMarketingUrl()) {
                            views.fullVideoButton.setAvailability(
                                    GTKCardView.Availability.LOADING);
                        } else {
                            views.fullVideoButton.setAvailability(
                                    GTKCardView.Availability.AVAILABLE);
                        }
                    }
                    views.smallTopLeftButton.setAvailability(
                            GTKCardView.Availability.LOADING);

                    // Register to download update
                    // Deregister if already registered, deregister on destroy
                    if (downloadReceiver != null) {
                        try {
                            activity.unregisterReceiver(downloadReceiver);
                        } catch (Exception e) {
                            final String msg = e.getLocalizedMessage();
                            Log.d("Exception", msg);
                        }
                    }
                    // The action carries the package name, e.g. name "abc" gives
                    // "DOWNLOAD_INFO_abc", so only this package's broadcasts reach the receiver.
                    final IntentFilter intentFilter =
                            new IntentFilter("DOWNLOAD_INFO_"
                                    + selectedEntry.name);
                    downloadReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                // Only broadcasts whose "dlType" equals the MovieFile type's
                                // string are handled; all others are ignored.
                                String dlType = intent.getStringExtra("dlType");
                                if (dlType.equals(DownloadHelper.DownloadType.MovieFile.toString())) {
                                    String infoType = intent.getStringExtra("infoType");
                                    switch (infoType) {
                                        case "progress":
                                            // The float progress is truncated to an int, e.g. 42.7
                                            // gives 42; a missing extra yields -1.
                                            float dlProgress =
                                                    intent.getFloatExtra("dlProgress", -1);
                                            views.smallTopLeftButton
                                                    .setLoadingProgress((int) dlProgress);
                                            break;
                                        // "movieReady" makes the top-left card available and
                                        // unregisters the receiver; other info types fall through
                                        // to default and are ignored.
                                        case "movieReady":
                                            views.smallTopLeftButton.setAvailability(
                                                    GTKCardView.Availability.AVAILABLE);
                                            try {
                                                activity.unregisterReceiver(downloadReceiver);
                                            } catch (Exception e) {
                                                Log.d("Exception", e.getLocalizedMessage());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (Throwable t) {
                                // Don't crash
                                t.printStackTrace();
                            }
                        }
                    };
                    // Registration repeats on every pass while the download is unfinished, after
                    // the earlier receiver has been removed above.
                    activity.registerReceiver(downloadReceiver, intentFilter);
                }

                // Image and caption follow the same hasConnectUrl test as the tap handler: the
                // connect thumbnail with connectServiceTitle, or the useful-tips thumbnail with
                // usefulTips.
                if (selectedEntry.hasConnectUrl()) {
                    try {
                        // The two-argument getDrawable with a null theme needs API 21; a failure
                        // keeps the old background while the caption below is still set.
                        views.smallBottomRightButton.setBackground(
                                getResources().getDrawable(R.drawable.home_thumb_connect, null));
                    } catch (Throwable t) {
                        // Don't crash
                        t.printStackTrace();
                    }
                    views.smallBottomRightButton.setCaption(getString(R.string.connectServiceTitle));
                } else {
                    try {
                        views.smallBottomRightButton.setBackground(
                                getResources().getDrawable(R.drawable.home_thumb_useful_tips, null));
                    } catch (Throwable t) {
                        // Don't crash
                        t.printStackTrace();
                    }
                    views.smallBottomRightButton.setCaption(getString(R.string.usefulTips));
                }

                // Voice assistant hint
                try {
                    if (views.voiceAssistantButton != null) {
                        // The voice button is shown only for entries whose hasPsaSupport is true;
                        // the hint runnable is posted 500 ms later with this fragment and the
                        // activity's content view.
                        views.voiceAssistantButton.setVisibility(selectedEntry.hasPsaSupport() ? View.VISIBLE : View.GONE);
                        final ViewGroup content
                                = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Show the hint after a short delay
                        Handler handler = new Handler();
                        Runnable hint = new HipButtonHintRunnable(this, content);
                        // The Handler binds to the looper of the calling thread, the main thread
                        // for these lifecycle calls, so the runnable runs there.
                        handler.postDelayed(hint,500);
                    }
                } catch (Throwable t) {
                    // Don't crash
                    t.printStackTrace();
                }
            }
            // Set Listeners
            if (views != null && views.indexSearchInput != null
                    && views.indexSearchList != null) {
                // Removing the group indicator leaves the adapter's own views to show the expand
                // state.
                views.indexSearchList.setGroupIndicator(null);
                // A new adapter per pass starts the list with whatever content the adapter builds
                // for the activity; the watcher below filters it.
                searchAdapter = new IndexAdapter(activity);
                views.indexSearchList.setAdapter(searchAdapter);

                views.indexSearchList.setOnGroupExpandListener(
                        new ExpandableListView.OnGroupExpandListener() {
                            @Override
                            public final void onGroupExpand(final int groupPosition) {
                                try {
                                    // Collapses the group opened before, e.g. group 2 open and
                                    // group 5 expanded collapses 2 and stores 5; re-expanding the
                                    // same group collapses nothing.
                                    if (currentExpandedGroup != -1
                                            && currentExpandedGroup != groupPosition) {
                                        views.indexSearchList.collapseGroup(currentExpandedGroup);
                                    }
                                    currentExpandedGroup = groupPosition;
                                    final String enteredSearch =
                                            views.indexSearchInput.getText().toString();

                                    // Log Event
                                    EventLogger.getInstance().logEvent(TrackingConstants.EventType.Home,
                                            TrackingConstants.TrackingAction.Select,
                                            TrackingConstants.TrackingTarget.Search,
                                            TrackingConstants.EventLabel.Search,
                                            "'\"packageid\":\"" + selectedPackage.contentId
                                                    + "\",\"searchstring\":\"" + enteredSearch
                                                    + "\",\"hit1\":\"" + ((KeypadState) searchAdapter.getGroup(
                                                    groupPosition)).value + "\"'");

                                } catch (Throwable t) {
                                    // Don't crash
                                    t.printStackTrace();
                                }
                            }

                        });
                views.indexSearchList.setOnGroupClickListener(
                        new ExpandableListView.OnGroupClickListener() {

                            @Override
                            public boolean onGroupClick(final ExpandableListView parent,
                                    final View v, final int groupPosition, final long id) {
                                try {
                                    // Groups with a single row or none open the first row through
                                    // openContentView(row[0], row[1]) and return true, which
                                    // consumes the click so the group does not expand. Larger
                                    // groups return false and expand to show their rows; a null
                                    // row still returns true, so the tap does nothing.
                                    final KeypadState groupItem =
                                            (KeypadState) searchAdapter.getGroup(groupPosition);
                                    // Groups with fewer than two rows open their content directly
                                    if (groupItem != null && groupItem.cells != null
                                            && groupItem.cells.length < 2) {
                                        final String[] row = groupItem.rowAt(0);
                                        if (row != null) {
                                            if (activity instanceof MCPActivity) {
                                                ((MCPActivity) activity).openContentView(row[0],
                                                        row[1]);

                                                // Log Event
                                                final String enteredSearch =
                                                        views.indexSearchInput.getText()
                                                                .toString();

                                                EventLogger.getInstance().logEvent(
                                                    TrackingConstants.EventType.Home,
                                                    TrackingConstants.TrackingAction.Select,
                                                    TrackingConstants.TrackingTarget.Search,
                                                    TrackingConstants.EventLabel.Search,
                                                    "'\"packageid\":\"" + selectedPackage.contentId
                                                        + "\",\"seachstring\":\""
                                                        + enteredSearch + "\",\"hit1\":\""
                                                        + groupItem.value + "\",\"targetpath\":\""
                                                        + row[1] + "\"'");
                                            }
                                        }
                                        return true;
                                    }
                                } catch (Throwable t) {
                                    // Don't crash
                                    t.printStackTrace();
                                }
                                return false;
                            }
                        });

                // Filters the index on each text change: an entry is enabled when the search is
                // empty or its upperValue contains the search upper-cased with Locale.US. Enabled
                // entries become the adapter's groups in their order in allEntries.
                final TextWatcher searchWatcher = new TextWatcher() {
                    @Override
                    public final void afterTextChanged(final Editable s) {
                        try {
                            final String searchText = views.indexSearchInput.getText().toString();

                            try {
                                IndexAdapter adapter = searchAdapter;

                                // Enable the entries that contain the upper-case search text
                                ArrayList<Integer> enabledPositions = new ArrayList<Integer>();
                                for (int i=0; i < adapter.allEntries.length;i++) {
                                    final KeypadState item = adapter.allEntries[i];
                                    String uppercaseSearch = searchText.toUpperCase(Locale.US);
                                    // Example: input "ab" becomes "AB" and enables an entry whose
                                    // upperValue is "TAB"; an empty input enables every entry.
                                    if (uppercaseSearch.length() == 0 ||
                                            item.upperValue.contains(uppercaseSearch)) {
                                        item.enabled = true;
                                    } else {
                                        item.enabled = false;
                                    }
                                    if (adapter.allEntries[i].enabled) {
                                        enabledPositions.add(i);
                                    }
                                }

                                // The groups array is sized to the number of matches, so no empty
                                // slots reach the adapter.
                                if (enabledPositions.size() > 0) {
                                    adapter.groups = new KeypadState[enabledPositions.size()];
                                    // Activate characters
                                    char last = 0;
                                    for (int i=0; i < enabledPositions.size();i++) {
                                        KeypadState item =
                                                adapter.allEntries[enabledPositions.get(i)];
                                        // Only the first visible group gets multiTap set to true;
                                        // all later ones are cleared.
                                        if (i == 0) {
                                            item.multiTap = true;
                                        } else {
                                            item.multiTap = false;
                                        }

                                        // selectChar runs only when an entry's initial differs
                                        // from the previous visible entry's initial; the rest are
                                        // reset. Example: "Air", "Alarm", "Brake" give
                                        // selectChar('A'), reset, selectChar('B'). A value of
                                        // empty text would make charAt throw, and the catch would
                                        // leave the list unrefreshed.
                                        final char start =
                                                item.value.toUpperCase(Locale.US).charAt(0);
                                        if (start != last) {
                                            item.selectChar(start);
                                            last = start;
                                        } else {
                                            item.reset();
                                        }
                                        // focusView is cleared for each group placed in the new
                                        // array.
                                        item.focusView = null;
                                        adapter.groups[i] = item;
                                    }
                                } else {
                                    // With no match the list holds one placeholder group whose
                                    // text is R.string.no_result, set up with allocate(0) and
                                    // reset.
                                    adapter.groups = new KeypadState[1];
                                    KeypadState keypadState = new KeypadState(
                                            adapter.activity.getString(R.string.no_result));
                                    keypadState.allocate(0);
                                    keypadState.multiTap = true;
                                    keypadState.reset();
                                    keypadState.focusView = null;
                                    adapter.groups[0] = keypadState;
                                }
                                // Makes the list redraw from the new groups array.
                                adapter.notifyDataSetChanged();
                            } catch (Throwable t) {
                                // Don't crash
                                t.printStackTrace();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public final void beforeTextChanged(final CharSequence s, final int start,
                            final int count, final int after) {
                        // Nothing to do
                    }

                    @Override
                    public final void onTextChanged(final CharSequence s, final int start,
                            final int before, final int count) {
                        try {
                            // Only a pure insertion (before 0, count above 0) shows the list and
                            // hides cards, and only a deletion leaving empty text hides it again.
                            // Example: typing "a" shows the list, deleting it hides the list and
                            // the keyboard; replacing selected text with other text changes
                            // neither.
                            if (count > 0 && before == 0) {
                                views.indexSearchList.setVisibility(View.VISIBLE);
                                try {
                                    Activity activity = getActivity();
                                    // In portrait all five cards are hidden behind the results; in
                                    // landscape only the large card is, and the small cards stay
                                    // visible.
                                    if (!AppApplication.isLandscape(activity)) {
                                        // Only in portrait mode, we use elements on main home screen
                                        views.smallTopLeftButton.setVisibility(View.INVISIBLE);
                                        views.smallTopRightButton.setVisibility(View.INVISIBLE);
                                        views.smallBottomRightButton.setVisibility(View.INVISIBLE);
                                        views.smallBottomLeftButton.setVisibility(View.INVISIBLE);
                                        views.fullVideoButton.setVisibility(View.INVISIBLE);

                                    } else {
                                        if (views.fullVideoButton != null) {
                                            views.fullVideoButton.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } catch (Throwable t) {
                                    // Don't crash
                                    t.printStackTrace();
                                }
                                // The bookmark button gives way to the clear button while text is
                                // present.
                                views.bookmarkButton.setVisibility(View.GONE);
                                views.indexSearchClear.setVisibility(View.VISIBLE);
                            } else if (s.length() == 0 && before > 0) {
                                views.indexSearchList.setVisibility(View.GONE);
                                AppApplication
                                        .hideKeyboard(views.indexSearchInput.getWindowToken());

                                // Show the home buttons again
                                try {
                                    Activity activity = getActivity();
                                    if (!AppApplication.isLandscape(activity)) {
                                        // Only in portrait mode, we use elements on main home screen
                                        views.smallTopLeftButton.setVisibility(View.VISIBLE);
                                        views.smallTopRightButton.setVisibility(View.VISIBLE);
                                        views.smallBottomRightButton.setVisibility(View.VISIBLE);
                                        views.smallBottomLeftButton.setVisibility(View.VISIBLE);
                                        views.fullVideoButton.setVisibility(View.VISIBLE);

                                    } else {
                                        if (views.fullVideoButton != null) {
                                            views.fullVideoButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Throwable t) {
                                    // Don't crash
                                    t.printStackTrace();
                                }

                                views.bookmarkButton.setVisibility(View.VISIBLE);
                                views.indexSearchClear.setVisibility(View.GONE);
                            }
                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                    }
                };

                // Taps on the input only log an event; the focus and keyboard handling is left to
                // the EditText.
                final View.OnClickListener searchClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        // Log Event
                        try {
                            EventLogger.getInstance().logEvent(TrackingConstants.EventType.Home,
                                    TrackingConstants.TrackingAction.Select,
                                    TrackingConstants.TrackingTarget.Button,
                                    TrackingConstants.EventLabel.Search,
                                    "'\"packageid\":\"" + selectedPackage.contentId + "\"'");

                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                    }
                };

                final View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
                    @Override
                    public final boolean onKey(final View v, final int keyCode,
                            final KeyEvent event) {
                        try {
                            // Enter on ACTION_DOWN hides the keyboard, logs the search string and
                            // consumes the key; its ACTION_UP and every other key are passed on by
                            // returning false.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    final String enteredSearch =
                                            views.indexSearchInput.getText().toString();

                                    // Log Event
                                    AppApplication
                                            .hideKeyboard(views.indexSearchInput.getWindowToken());
                                    EventLogger.getInstance().logEvent(
                                            TrackingConstants.EventType.Home,
                                            TrackingConstants.TrackingAction.EnterText,
                                            TrackingConstants.TrackingTarget.Search,
                                            TrackingConstants.EventLabel.Search,
                                            "'\"packageid\":\"" + selectedPackage.contentId
                                                + "\",\"searchstring\":\"" + enteredSearch + "\"'");
                                    return true;
                                }
                            }
                        } catch (Throwable t) {
                            // Don't crash
                            t.printStackTrace();
                        }
                        return false;
                    }
                };
                // The three listeners are attached only when the input and the list both exist.
                views.indexSearchInput.addTextChangedListener(searchWatcher);
                views.indexSearchInput.setOnClickListener(searchClickListener);
                views.indexSearchInput.setOnKeyListener(searchKeyListener);

            }

            try {
                // Updates the activity's favourite icon for the selected package name; skipped
                // when no entry was found.
                if (activity != null && activity instanceof MCPActivity) {
                    MCPActivity mcpActivity = (MCPActivity) activity;
                    if (selectedEntry != null) {
                        mcpActivity.updateFavoriteIcon(selectedEntry.name);
                    }
                }
            } catch (Throwable t) {
                // Don't crash
                t.printStackTrace();
            }

            // set Voice Assistant
            if (views.voiceAssistantButton != null && activity != null) {
                // The voice button gets its click listener on every pass that reaches here,
                // whether the button is visible or not.
                views.voiceAssistantButton.setOnClickListener(
                        new VoiceAssistantClickListener(this, activity));
            }
        } catch (Throwable t) {
            // Don't crash
            t.printStackTrace();
        }
    }

    /**
     * Unregisters both receivers from the activity after the superclass call; each failure, such
     * as a receiver already unregistered after "movieReady", is caught and logged so the other is
     * still removed.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (flipReceiver != null) {
                try {
                    getActivity().unregisterReceiver(flipReceiver);
                } catch (Exception e) {
                    final String msg = e.getLocalizedMessage();
                    Log.d("Exception", msg);
                }
            }
            if (downloadReceiver != null) {
                try {
                    getActivity().unregisterReceiver(downloadReceiver);
                } catch (Exception e) {
                    final String msg = e.getLocalizedMessage();
                    Log.d("Exception", msg);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
