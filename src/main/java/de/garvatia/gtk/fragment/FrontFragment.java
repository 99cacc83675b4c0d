/*
 * Builds the pager on the front of the selected car's card: images from the picture folder named
 * by the stored VIN, then a movie card, then streaming clips, with dot tabs and timed
 * auto-advance. The settings icon broadcasts FLIP_CARD to turn to the back side, and a broadcast
 * receiver removes this folder's image cards when the picture-service delete action arrives.
 * Auto-advance is coordinated through the paused flag and a single Handler shared by
 * pauseAutoScroll, the page listener, the runnable, onPause and onResume. The receiver is
 * registered in onResume and unregistered in onPause and onDestroy.
 */
package de.garvatia.gtk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.adapter.TabPagerAdapter;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.MarketingClip;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.StringUtils;

import java.io.File;
import java.io.Serializable;

public final class FrontFragment extends Fragment {
    /**
     * Holds the pager and settings icon found in onCreateView; no other views are kept.
     */
    private static final class FrontViews implements Serializable {
        ViewPager pager;
        ImageView settingsIcon;
    }

    /**
     * Milliseconds to wait before each automatic page step, both on resume and after any user
     * scroll or page selection.
     */
    private final int autoScrollDelay=6000; //6 seconds
    /**
     * Page the runnable steps from; onPageSelected keeps it in step with swipes, so the next
     * automatic step continues from the page shown.
     */
    private int currentPage=0;
    private TabPagerAdapter adapter;
    private String pictureFolder;
    /**
     * Assigned only at the end of onCreateView when a selected car and its package exist; before
     * that, and after the early return, it stays null.
     */
    private Runnable autoScrollRunnable;
    /**
     * Once true, onResume no longer restarts scrolling until a page change clears it, which it
     * does not when the arguments turned scrolling off.
     */
    private boolean paused=false;       //scrolling is running initially
    /**
     * One handler both posts and cancels the runnable, so removeCallbacks in pauseAutoScroll, the
     * page listener and onPause finds whatever was posted.
     */
    private Handler handler = new Handler();
    private DownloadPackage downloadPackage;

    private FrontViews views = new FrontViews();
    /**
     * Created only when a stored VIN names a picture folder; while it is null, onResume, onPause
     * and onDestroy skip registration.
     */
    private BroadcastReceiver receiver;


    /**
     * Marks scrolling paused, which stops the runnable from posting itself again and onResume from
     * restarting it, then drops any pending step.
     */
    private void pauseAutoScroll(){
        paused=true;
        handler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * Cards are added in a fixed order: picture images first, then the movie card, then streaming
     * clips. The adapter is attached to the pager only after all of them exist.
     */
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            Log.d("VIEW", savedInstanceState == null ? "onCREATE" : "onReCreate");
            View rootView = inflater.inflate(R.layout.fragment_front, container, false);
            views.pager = (ViewPager) rootView.findViewById(R.id.swipepager);
            views.settingsIcon = (ImageView) rootView.findViewById(R.id.ic_fin_settings);

            // Scrolling is off only when the key is present and true; no arguments, or a false
            // value, leave it on.
            final boolean autoScrollDisabled = getArguments() != null && getArguments().containsKey("disable-auto-scroll")
                    && getArguments().getBoolean("disable-auto-scroll");
            if (autoScrollDisabled) {
                pauseAutoScroll();
            }


            // With no selected car no card is built, and the bare layout comes back with no
            // adapter on the pager.
            ContentStore contentStore = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
            if (contentStore != null) {
                this.downloadPackage = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(contentStore.contentId);
                // Returning here leaves the settings icon without a click handler and the pager
                // without an adapter.
                if(downloadPackage == null){
                    return rootView;
                }
                // A non-blank VIN pattern is what VinBackFragment matches entered VINs against, so
                // the icon that flips to that side is only offered for cars that have one.
                if (!(downloadPackage.pictureServiceVinPattern == null || StringUtils.isBlank(downloadPackage.pictureServiceVinPattern))) {//car has regex, keep it there
                    views.settingsIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("FLIP_CARD");
                                intent.putExtra("FLIP_CARD_NEW_FRAGMENT", "NEW_FRAGMENT_BACK");        //bring the back fragment
                                AppApplication.getAppContext().sendBroadcast(intent);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                } else {
                    views.settingsIcon.setVisibility(View.GONE);//car hasn't regex, so hide it
                }

                //create pager adapter
                adapter = new TabPagerAdapter(getChildFragmentManager());


                PreferenceStore prefs = PreferenceStore.getInstance();

                // VIN is stored with the vehicle name, or else with the model family
                String VIN = prefs.getUserFin(downloadPackage.name);
                if (VIN == null){//going on with the model family
                    VIN = prefs.getUserFin(downloadPackage.modelFamily);
                    if(VIN != null){//we have a prefs value at model family level, so we move it to vehicle level
                        prefs.removeUserFin(downloadPackage.modelFamily);
                        prefs.setUserFin(downloadPackage.name, VIN);
                    }
                }
                // The VIN doubles as the name of this car's folder inside the picture service
                // directory.
                pictureFolder = VIN;

                // add picture service images
                if(pictureFolder != null){
                    File pictureDir = new File(StorageManager.getInstance().getPictureServiceDir(), pictureFolder);
                    // list() returns null if the VIN folder is missing; then there are no pictures.
                    String[] paths = pictureDir.list();
                    for(final String path : paths == null ? new String[0] : paths){
                        // we skip the high-resolution pictures, as these are opened from the image card only
                        if(!path.endsWith("_hires.jpeg")) {
                            //create fragment with bundle
                            ImagePageFragment imagePageFragment = new ImagePageFragment();
                            Bundle bundle = new Bundle();
                            if(path.toLowerCase().contains("intcam")){//we have a "intcam" image, so we crop the bitmap
                                bundle.putSerializable("image-scale-bundle-key", ImageView.ScaleType.CENTER_CROP);
                            }
                            bundle.putString("image-path-bundle-key", pictureDir.getAbsolutePath() + File.separator + path); //full path is provided
                            imagePageFragment.setArguments(bundle);
                            // Images are added in the order list() returns them, which the code
                            // does not sort.
                            adapter.addFragment(imagePageFragment);
                        }
                    }
                    // a broadcastreceiver which will remove images when asked to do so
                    // On the delete broadcast, image cards from this folder are removed from the
                    // adapter's list.
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                //remove the image fragments of the picture folder
                                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                    // Counting down, so removing at i leaves the items still to
                                    // check in place.
                                    if ((adapter.getItem(i) instanceof ImagePageFragment) && ((ImagePageFragment) adapter.getItem(i)).imagePath.contains(pictureDir.getAbsolutePath())) {
                                        // A card matches when its imagePath contains the folder's
                                        // absolute path. For folder /pics/ABC, the card
                                        // /pics/ABC/front.jpeg is removed, while cards of other
                                        // types are kept.
                                        if (adapter.fragments != null) {
                                            adapter.fragments.remove(i);
                                        }
                                    }
                                }
                                // One notify after the loop refreshes the pager for all removals;
                                // if no card matched, the list is unchanged.
                                adapter.notifyDataSetChanged();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    };
                    // Registered on the activity in onResume; onPause and onDestroy both unregister
                    // and absorb the error of a second unregister.
                }



                // Clip-only cars get no movie card.
                if(!contentStore.isClipOnly()) {
                    //add the movie card
                    MovieCardFragment tf = new MovieCardFragment();
                    Bundle bundle = new Bundle();
                    // Without a main item no movie card is added at all.
                    if (contentStore.getMainItem() != null) {
                        bundle.putString("title-bundle-key", contentStore.getMainItem().title);
                        MovieItem mainItem = contentStore.getMainItem();
                        bundle.putString("thumb-path-bundle-key", mainItem.owner.thumbPath(mainItem));
                        bundle.putSerializable("movie-object-bundle-key", contentStore.getMainItem());

                        // androidDMVideoId is a reference checked for null before putLong unboxes
                        // it; only then does the card get the download id and the downloading
                        // text.
                        if (downloadPackage.androidDMVideoId != null) {
                            String videoString = getResources().getString(R.string.downloadingVideo);
                            bundle.putString("downloading-title-bundle-key", videoString);
                            bundle.putLong("dm-manager-video-id-bundle-key", downloadPackage.androidDMVideoId);
                        }
                        tf.setArguments(bundle);
                        adapter.addFragment(tf);
                    }
                }

                //add streaming clips if any
                if(downloadPackage.hasMarketingUrl()){
                    //we parse the marketingClips file, but only once
                    if(downloadPackage.marketingClips == null) {
                        downloadPackage.parseMarketingClips(StorageManager.getInstance().readFile(downloadPackage.getMarketingClipsFile()));
                    }
                    // The list is checked again after parsing; if it is still null, no streaming
                    // card is added.
                    if(downloadPackage.marketingClips != null) {
                        for (MarketingClip marketingClip : downloadPackage.marketingClips) {
                            // Null entries in the clip list are skipped rather than producing
                            // empty cards.
                            if (marketingClip != null) {
                                StreamingCardFragment stf = new StreamingCardFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("title-bundle-key", marketingClip.getTitle());
                                bundle.putString("duration-bundle-key", marketingClip.getConvertedDuration());
                                bundle.putString("thumb-path-bundle-key", marketingClip.getThumbFile().getAbsolutePath());
                                bundle.putString("stream-url-bundle-key", marketingClip.getVideoUri().toString());
                                stf.setArguments(bundle);
                                adapter.addFragment(stf);
                            }
                        }
                    }
                }

                views.pager.setAdapter(adapter);
                views.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Every scroll tick cancels the pending step and, unless scrolling is
                        // disabled, posts a new one, so the timer counts its 6 seconds from the
                        // last movement.
                        pauseAutoScroll();
                        // Cleared after pauseAutoScroll so the timer keeps running after user
                        // input, unless the arguments turned scrolling off.
                        if (!autoScrollDisabled) {
                            paused=false;
                            handler.postDelayed(autoScrollRunnable, autoScrollDelay);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentPage = position;
                        pauseAutoScroll();
                        if (!autoScrollDisabled) {
                            paused=false;
                            handler.postDelayed(autoScrollRunnable, autoScrollDelay);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                TabLayout tabs = (TabLayout) rootView.findViewById(R.id.tabDots);
                tabs.setupWithViewPager(views.pager);
                // The dots are hidden only for exactly one card.
                if(adapter.getCount() == 1) {//hide the dots view when we have a single item
                    tabs.setVisibility(View.GONE);
                }


                // The listener above reads this field when a page event fires, so it picks up the
                // runnable even though it is assigned after the listener is attached.
                autoScrollRunnable = new Runnable() {
                    public void run() {
                        try {
                            if (adapter.getCount() == currentPage) {
                                currentPage = 0;
                            } else {
                                currentPage++;
                            }
                            views.pager.setCurrentItem(currentPage, true);
                            // Each run posts the next one only while not paused, which keeps the
                            // chain of steps going.
                            if (!paused) {
                                handler.postDelayed(this, autoScrollDelay);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                };

            }
                return rootView;
        }catch (Throwable t){
            System.gc();
            t.printStackTrace();
            try {
                Context context = this.getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            } catch(Throwable throwable){
                throwable.printStackTrace();
            }
            TextView textView = new TextView(this.getContext());
            textView.setText(t.getMessage());
            return textView;
        }
    }

    @Override
    public final void onDestroy() {
        if(this.receiver != null){
            try {
                getActivity().unregisterReceiver(this.receiver);
            }catch (Exception e){
                //given receiver was not registered
                Log.d("Exception", e.getLocalizedMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        Log.d("VIEW", "onPAUSE");
        super.onPause();
        // Only cancels the pending step and leaves paused as it is, so onResume starts the timer
        // again unless scrolling was paused.
        handler.removeCallbacks(autoScrollRunnable);
        if(this.receiver != null){
            try {
                getActivity().unregisterReceiver(this.receiver);
            }catch (Exception e){
                //given receiver was not registered
                Log.d("Exception", e.getLocalizedMessage());
            }
        }
    }

    @Override
    public final void onResume() {
        Log.d("VIEW", "onRESUME");
        super.onResume();
        // Starts a fresh delay on every resume unless scrolling was paused by the arguments, or by
        // pauseAutoScroll with no later page event.
        if (!paused) {
            handler.postDelayed(autoScrollRunnable, autoScrollDelay);
        }
        // registered here, so the receiver that onPause released listens again
        if(this.receiver != null){
            // Listens for the same action VinBackFragment broadcasts when the user clears the
            // stored VIN.
            getActivity().registerReceiver(this.receiver, new IntentFilter("picture-service-delete-action"));
        }
    }
}
