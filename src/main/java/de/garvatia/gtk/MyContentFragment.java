/*
 * Lists the user's content packages that are completed or still downloading or unzipping, as a
 * three-column grid on tablets and a single-column list otherwise, with a version label and an
 * imprint link. onCreateView asks the content manager for those packages, wraps each one in a
 * DownloadProgress kept in items, and passes that list to the chosen adapter. Tapping a row opens
 * the package through the host activity's StringFlagCallback. Packages are deleted through
 * deletePackage, either by dropping a card on the tablet delete area or by swiping a phone row
 * after a long press. A broadcast receiver drops rows whose unzip failed, and onDestroy
 * unregisters it along with the download receivers of the cards.
 */
package de.garvatia.gtk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.CarListAdapter;
import de.garvatia.gtk.adapter.TabletCarListAdapter;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.TabLayoutUtils;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.DownloadProgress;
import de.garvatia.gtk.notification.NotificationManager;

import java.util.LinkedList;
import java.util.List;

public final class MyContentFragment extends BaseTabFragment {
    private View rootView;
    /**
     * Set only on tablets and null otherwise, which onDestroy checks before touching it.
     */
    private TabletCarListAdapter gridAdapter;
    private ImageView noContentImage;
    private TextView impressumText;
    /**
     * List of installed content.
     */
    List<DownloadProgress> items = new LinkedList<>();
    /**
     * Registered on the host activity in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver unzipFailedReceiver;

    private List<String> unusedNames = null;
    private volatile boolean loading = false;
    RecyclerView contentList = null;
    /**
     * Unique names from NotificationManager, read again on each onCreateView and passed to every
     * DownloadProgress built there.
     */
    List<String> installedPackages;
    /**
     * Holds gridAdapter or listAdapter, whichever onCreateView chose; the click handlers, the
     * unzip receiver and removeItem bounds-check and notify through it.
     */
    RecyclerView.Adapter adapter;

    TextView versionText;

    /**
     * Set only on phones; SwipeDeleteCallback reads it directly to remove swiped rows.
     */
    CarListAdapter listAdapter;

    public MyContentFragment() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
    create the appropriate view (grid on tablets, list otherwise)
    prepare version text and imprint link
    */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any Throwable during setup is caught below, so the fragment shows an error TextView
        // instead of failing to create its view.
        try {
            final View.OnClickListener impressumClickListener=new View.OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onClick(View view) {
                    // Tablets show the imprint as a dialog fragment. Phones add ImprintFragment
                    // into mainLayoutMyContent with a back stack entry, so Back closes it.
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state was saved.
                    try {
                        if (GTKApp.isTablet()) {
                            TabletImprintFragment imprintFragment = new TabletImprintFragment();
                            imprintFragment.show(MyContentFragment.this.getFragmentManager(), "Imprint");

                        } else {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_up);
                            fragmentTransaction.add(R.id.mainLayoutMyContent, new ImprintFragment(), null);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.CLICK, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"content\":\"imprint\"'");

                    } catch ( Throwable t ) {
                        t.printStackTrace();
                    }
                }
            };
            // Read before the items are built, because each DownloadProgress constructor takes
            // this list.
            installedPackages = NotificationManager.getInstance().getLaterUniqueNames();
            loading = false;
            rootView = inflater.inflate(R.layout.mycontent_layout,container,false);
            contentList = (RecyclerView) rootView.findViewById(R.id.contentList);

            final ContentPackageManager contentManager = ((GTKApp) AppApplication.getAppContext()).getContentManager();
            // Only these four states appear on screen: completed, plus the states in which content
            // or movie is downloading or unzipping.
            List<DownloadPackage> downloadedPackages = contentManager.getPackagesByState(DownloadPackage.DownloadState.PGDownloadStateCompleted,
                    DownloadPackage.DownloadState.PGDownloadStateInProgressContent,
                    DownloadPackage.DownloadState.PGDownloadStateUnziping,
                    DownloadPackage.DownloadState.PGDownloadStateInProgressMovie
            );

            items = new LinkedList<>();
            EventLogger eventLogger = EventLogger.getInstance();
            // create items
            for (DownloadPackage itemPackage: downloadedPackages) {
                // Unfinished packages get their content and video progress from DownloadHelper
                // using the two download ids; completed ones use the shorter constructor. Each
                // package also logs a status event, inProgress or canOpen.
                if(!itemPackage.getState().equals(DownloadPackage.DownloadState.PGDownloadStateCompleted)) {
                    items.add(new DownloadProgress(itemPackage, DownloadHelper.getDownloadProgress(itemPackage.androidDMContentId), DownloadHelper.getDownloadProgress(itemPackage.androidDMVideoId), installedPackages));

                    eventLogger.logEvent(TrackingConstants.EventType.PACKAGE_STATUS, TrackingConstants.TrackingAction.None, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemPackage.name + "\",\"status\":\"inProgress\"'");
                } else {
                    items.add(new DownloadProgress(itemPackage, installedPackages));

                    eventLogger.logEvent(TrackingConstants.EventType.PACKAGE_STATUS, TrackingConstants.TrackingAction.None, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemPackage.name + "\",\"status\":\"canOpen\"'");
                }
            }

            // An empty screen is still tracked, with a packageid of null.
            if (items.isEmpty()) {
                eventLogger.logEvent(TrackingConstants.EventType.PACKAGE_STATUS, TrackingConstants.TrackingAction.None, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"null\"'");
            }

            updateEmptyState(items.size()==0, this.rootView);

            if (GTKApp.isTablet()) {
                // Three columns, vertical scrolling. The delete area becomes visible only in
                // tablet mode, where it serves as the drop target.
                contentList.setLayoutManager(new GridLayoutManager(getActivity(), 3, LinearLayoutManager.VERTICAL, false));
                final ImageView deleteArea = (ImageView) rootView.findViewById(R.id.deleteArea);
                deleteArea.setVisibility(View.VISIBLE);
                gridAdapter = new TabletCarListAdapter(getActivity(), items);
                // position is the index the card was bound with, while getAdapterPosition gives
                // the holder's current index. If they differ, for example when a row above was
                // removed and the card moved from 3 to 2, the current index 2 is used and the
                // method returns. A package opens only when isMovieZipMissing() is true: the
                // activity is cast to StringFlagCallback, onSelected gets the name with true,
                // syncAsync starts, and a click is logged.
                gridAdapter.clickListener = new ItemActionListener() {
                    public void onItemClick(final int position, RecyclerView.ViewHolder downViewHolder) {
                        try {
                            int pos = downViewHolder.getAdapterPosition();
                            if (position != pos) {
                                // getAdapterPosition can return -1 (NO_POSITION) for a holder that
                                // is not bound, so the bounds check guards items.get.
                                if( pos >= 0 && pos < adapter.getItemCount()) {
                                    DownloadProgress itemProgress = items.get(pos);
                                    if (itemProgress.item.isMovieZipMissing()) {
                                        String itemUniqueName = itemProgress.item.name;
                                        System.out.println("onItemClick uniqueName: " + itemUniqueName);
                                        StringFlagCallback uniqueNameCallback = (StringFlagCallback) getActivity();
                                        uniqueNameCallback.onSelected(itemUniqueName, true);
                                        itemProgress.item.syncAsync(null, null, null);

                                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.CLICK, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemUniqueName + "\"'");

                                    } else {
                                        Log.d(MyContentFragment.this.getClass().toString(), "Package: " + itemProgress.item.name + " is not ready yet");
                                    }
                                }
                                return;
                            }
                            // Same open logic as above, but for the case where the bound and
                            // current positions agree.
                            if( position >= 0 && position < adapter.getItemCount()) {
                                DownloadProgress itemProgress = items.get(position);
                                if (itemProgress.item.isMovieZipMissing()) {
                                    String itemUniqueName = itemProgress.item.name;
                                    System.out.println("onItemClick uniqueName: " + itemUniqueName);
                                    StringFlagCallback uniqueNameCallback = (StringFlagCallback) getActivity();
                                    uniqueNameCallback.onSelected(itemUniqueName, true);
                                    itemProgress.item.syncAsync(null, null, null);

                                    EventLogger.getInstance().logEvent(TrackingConstants.EventType.CLICK, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemUniqueName + "\"'");

                                } else {
                                    Log.d(MyContentFragment.this.getClass().toString(), "Package: " + itemProgress.item.name + " is not ready yet");
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    // Long press does nothing in grid mode.
                    public void onItemLongClick(RecyclerView.ViewHolder downViewHolder) {
                    }
                };
                // Handles drags whose clip carries plain text. Returning true on
                // ACTION_DRAG_STARTED makes Android keep sending this view the rest of the drag's
                // events. Returning false stops them.
                deleteArea.setOnDragListener(new View.OnDragListener() {
                    public boolean onDrag(View v, DragEvent event) {
                        try {
                            switch (event.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                        // The delete area is shown while a drag is in progress
                                        // (alpha 1) and hidden again at ACTION_DRAG_ENDED (alpha
                                        // 0).
                                        deleteArea.setAlpha(1f);
                                        v.invalidate();
                                        return true;
                                    } else {
                                        return false;
                                    }
                                case DragEvent.ACTION_DRAG_ENTERED:
                                    // Entering and leaving the area switches between the
                                    // filled/active and the plain/inactive drawables as hover
                                    // feedback.
                                    deleteArea.setBackground(getResources().getDrawable(R.drawable.border_fill));
                                    deleteArea.setImageDrawable(getResources().getDrawable(R.drawable.delete_active));
                                    v.invalidate();
                                    return true;
                                case DragEvent.ACTION_DRAG_EXITED:
                                    deleteArea.setBackground(getResources().getDrawable(R.drawable.border));
                                    deleteArea.setImageDrawable(getResources().getDrawable(R.drawable.delete_inactive));
                                    v.invalidate();
                                    return true;
                                case DragEvent.ACTION_DROP:
                                    // The first clip item's text is compared with each package
                                    // name. The first match is removed from the adapter's list,
                                    // the grid is refreshed, then the package is deleted and its
                                    // files removed. break ends the loop after that one match.
                                    ClipData.Item dragItem = event.getClipData().getItemAt(0);
                                    for (DownloadProgress downloadProgress : items) {
                                        if (downloadProgress.item.name.equals(dragItem.getText())) {
                                            try {
                                                if (gridAdapter.items != null) {
                                                    gridAdapter.items.remove(downloadProgress);
                                                }
                                                gridAdapter.notifyDataSetChanged();
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                            deletePackage(downloadProgress.item.name);
                                            downloadProgress.item.removeAllFiles();
                                            break;
                                        }
                                    }
                                    v.invalidate();
                                    return true;
                                case DragEvent.ACTION_DRAG_ENDED:
                                    deleteArea.setAlpha(0f);
                                    deleteArea.setBackground(getResources().getDrawable(R.drawable.border));
                                    deleteArea.setImageDrawable(getResources().getDrawable(R.drawable.delete_inactive));
                                    v.invalidate();
                                    return true;
                                default:
                                    return false;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // Reached only when one of the cases above threw.
                        return false;
                    }
                });
                adapter = gridAdapter;
            } else {
                // Phone mode: a single-column list, with swipe-to-delete through an
                // ItemTouchHelper driven by swipeCallback.
                contentList.setLayoutManager(new LinearLayoutManager(getActivity()));
                listAdapter = new CarListAdapter(getActivity(), items);
                SwipeCallback swipeCallback = new SwipeDeleteCallback(this);

                // While a row's delete control is showing, a tap only hides it and resets the
                // default swipe directions to 0, leaving delete mode instead of opening the
                // package. Otherwise the position handling matches the tablet listener.
                listAdapter.clickListener = new ItemActionListener() {
                    public void onItemClick(final int position, RecyclerView.ViewHolder downViewHolder) {
                        try {
                            if (downViewHolder instanceof CarListAdapter.CarViewHolder) {
                                CarListAdapter.CarViewHolder carViewHolder = (CarListAdapter.CarViewHolder) downViewHolder;
                                if (carViewHolder.isDeleteVisible()) {
                                    carViewHolder.setDeleteVisible(false);
                                    swipeCallback.setDefaultSwipeDirs(0);
                                    return;
                                }
                                int pos = carViewHolder.getAdapterPosition();
                                if (position != pos) {
                                    if( pos >= 0 && pos < adapter.getItemCount()) {
                                        DownloadProgress itemProgress = items.get(pos);
                                        if (itemProgress.item.isMovieZipMissing()) {
                                            String itemUniqueName = itemProgress.item.name;
                                            System.out.println("onItemClick uniqueName: " + itemUniqueName);
                                            StringFlagCallback uniqueNameCallback = (StringFlagCallback) getActivity();
                                            uniqueNameCallback.onSelected(itemUniqueName, true);
                                            itemProgress.item.syncAsync(null, null, null);

                                            EventLogger.getInstance().logEvent(TrackingConstants.EventType.CLICK, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemUniqueName + "\"'");

                                        } else {
                                            Log.d(MyContentFragment.this.getClass().toString(), "Package: " + itemProgress.item.name + " is not ready yet");
                                        }
                                    }
                                    return;
                                }
                                if( position >= 0 && position < adapter.getItemCount()) {
                                    DownloadProgress itemProgress = items.get(position);
                                    if (itemProgress.item.isMovieZipMissing()) {
                                        String itemUniqueName = itemProgress.item.name;
                                        System.out.println("onItemClick uniqueName: " + itemUniqueName);
                                        StringFlagCallback uniqueNameCallback = (StringFlagCallback) getActivity();
                                        uniqueNameCallback.onSelected(itemUniqueName, true);
                                        itemProgress.item.syncAsync(null, null, null);

                                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.CLICK, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + itemUniqueName + "\"'");

                                    } else {
                                        Log.d(MyContentFragment.this.getClass().toString(), "Package: " + itemProgress.item.name + " is not ready yet");
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    // A long press puts the row into delete mode and enables left and right
                    // swipes. SwipeCallback.getSwipeDirs still returns 0 for rows whose delete
                    // control is hidden, so only rows in delete mode can actually be swiped.
                    public void onItemLongClick(RecyclerView.ViewHolder downViewHolder) {
                        try {
                            if (downViewHolder instanceof CarListAdapter.CarViewHolder) {
                                CarListAdapter.CarViewHolder carViewHolder = (CarListAdapter.CarViewHolder) downViewHolder;
                                carViewHolder.setDeleteVisible(true);
                            }
                            swipeCallback.setDefaultSwipeDirs(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                };
                adapter = listAdapter;
                // The helper needs swipeCallback attached to this RecyclerView before any swipe
                // gestures reach it.
                ItemTouchHelper swipeItemHelper = new ItemTouchHelper(swipeCallback);
                swipeItemHelper.attachToRecyclerView(contentList);
            }
            contentList.setAdapter(adapter);
            versionText = (TextView) rootView.findViewById(R.id.versionText);
            noContentImage = (ImageView) rootView.findViewById(R.id.noContentImage);
            impressumText = (TextView) rootView.findViewById(R.id.impressumText);
            // Shows the application's versionName after a fixed prefix.
            versionText.setText("Version: " + AppApplication.versionName);

            impressumText.setOnClickListener(impressumClickListener);

            // The receiver of an earlier view is unregistered first, so only one stays registered.
            if( unzipFailedReceiver != null ) {
                try {
                    getActivity().unregisterReceiver(unzipFailedReceiver);
                } catch (Exception e) {
                    Log.d("Exception", e.getLocalizedMessage());
                }
            }
            // Removes the row named by the UNZIP_FAILED_CONTENT_PACKAGE extra, if it is listed. It
            // refreshes the empty state with getView(), the fragment's current view, rather than
            // the view captured here.
            unzipFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String packageName = intent.getStringExtra("UNZIP_FAILED_CONTENT_PACKAGE");
                        // search for item by package name
                        DownloadProgress downloadProgress = findItem(packageName);
                        if (downloadProgress != null) {
                            items.remove(downloadProgress);
                            adapter.notifyDataSetChanged();
                            updateEmptyState(items.size() == 0, MyContentFragment.this.getView());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
            // Only broadcasts sent with exactly this action string reach the receiver.
            IntentFilter intentFilter = new IntentFilter("BORADCAST_UNZIP_FAILED");
            getActivity().registerReceiver(unzipFailedReceiver, intentFilter);
        } catch(Throwable e) {
            // The first fallback shows the localized techErrorOnViewCreate text. If building that
            // throws, a second TextView shows the original exception's message.
            System.gc();
            e.printStackTrace();
            try {
                Context context = getContext();
                TextView errorTextView = new TextView(context);
                errorTextView.setText(context.getText(R.string.techErrorOnViewCreate));
                return errorTextView;
            } catch (Throwable t) {
                t.printStackTrace();
                TextView errorTextView = new TextView(getContext());
                errorTextView.setText(e.getMessage());
                return errorTextView;
            }
        }
        return rootView;
    }

    /**
     * Update the empty message, according to parameter
     *
     * @param empty true = empty; false = not empty
     */
    final void updateEmptyState(boolean empty, View rootView) {
        // A null view makes this a no-op. It works on the view passed in, not the rootView field,
        // so the receiver can pass getView().
        if (rootView != null) {
            TextView noContentMessage = (TextView) rootView.findViewById(R.id.noContentMessage);
            ImageView noContentImage = (ImageView) rootView.findViewById(R.id.noContentImage);
            View contentList = rootView.findViewById(R.id.contentList);
            if (empty) {
                FragmentActivity activity = getActivity();
                // With an MCPActivity host, the empty-state image is moved horizontally to the
                // offset TabLayoutUtils computes from the page count and tab layout. The
                // instanceof check also rules out a null activity.
                if (activity != null && activity instanceof MCPActivity) {
                    MCPActivity mcpActivity = (MCPActivity) activity;
                    float position = TabLayoutUtils.computeTabOffset(mcpActivity, mcpActivity.getPageCount(), mcpActivity.tabLayout);
                    noContentImage.setX(position);
                }
                noContentMessage.setVisibility(View.VISIBLE);
                noContentImage.setVisibility(View.VISIBLE);
                contentList.setVisibility(View.GONE);
            } else {
                noContentMessage.setVisibility(View.GONE);
                noContentImage.setVisibility(View.GONE);
                contentList.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * delete an installed package
     * if the package is in the list -> set it to deleting and save its state
     * delete it from the content manager
     *
     * @param uniqueName the unique name of the content
     */
    public final void deletePackage(final String uniqueName) {
        // A listed package is first marked PGDownloadStateDeleting, saved, and logged. The content
        // manager delete then runs even when the name is not in items.
        final DownloadProgress downloadProgress = findItem(uniqueName);
        if (downloadProgress != null) {
            downloadProgress.item.downloadState = DownloadPackage.DownloadState.PGDownloadStateDeleting;
            downloadProgress.item.saveState();

            EventLogger.getInstance().logEvent(TrackingConstants.EventType.PACKAGE_STATUS, TrackingConstants.TrackingAction.Delete, TrackingConstants.TrackingTarget.MY_CONTENT, TrackingConstants.EventLabel.DEFAULT, "'\"packageid\":\"" + downloadProgress.item.name + "\"'");
        }
        ContentPackageManager contentManager = ((GTKApp) AppApplication.getAppContext()).getContentManager();
        contentManager.deletePackage(uniqueName);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Each card still tracking a download has its receiver unregistered, in whichever adapter
        // was built.
        if (gridAdapter != null) {
            try {
                if (gridAdapter.downloadingCards != null) {
                    for (GTKCardView cardView : gridAdapter.downloadingCards) {
                        cardView.unregisterDownloadReceiver();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (listAdapter != null) {
            if (listAdapter.downloadingCards != null) {
                for (GTKCardView cardView : listAdapter.downloadingCards) {
                    cardView.unregisterDownloadReceiver();
                }
            }
        }

        // If unregistering fails, for example because the receiver is not registered, the
        // exception is only logged.
        if( unzipFailedReceiver != null ) {
            try {
                getActivity().unregisterReceiver(unzipFailedReceiver);
            } catch (Exception e) {
                Log.d("Exception", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Get a item instance, according to the unique name of the item
     * @param packageName the unique name of the item
     * @return the item or null
     */
    public final DownloadProgress findItem(final String packageName) {
        // Linear scan that returns the first item whose name equals packageName. A null
        // packageName matches nothing and gives null, but every item must have a non-null name.
        for (DownloadProgress item: items) {
            if (item.item.name.equals(packageName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Remove a single item from the list with given package name
     *
     * @param packageName the unique name of the item to remove
     */
    public final void removeItem(final String packageName) {
        // Removes only the first match. The break also stops the index loop right after the list
        // shrinks. packageName must not be null, since equals is called on it.
        for (int j = 0; j < items.size(); j++) {
            DownloadProgress current = items.get(j);
            if (packageName.equals(current.item.name)) {
                items.remove(current);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Static helper that writes content progress into percentDone and video progress into
     * percentTotal.
     */
    public static void computeProgress(DownloadProgress downloadProgress) {
        int contentProgress = 0;
        // In the movie and completed states, content progress is taken as finished: 100 when
        // isMovieZipMissing() is true, otherwise 99. Other states ask DownloadHelper using the
        // content id.
        if (downloadProgress.item.getState().equals(DownloadPackage.DownloadState.PGDownloadStateInProgressMovie) ||
                downloadProgress.item.getState().equals(DownloadPackage.DownloadState.PGDownloadStateCompleted)) {
            if (!downloadProgress.item.isMovieZipMissing()) {
                contentProgress = 99;
            } else {
                contentProgress = 100;
            }
        } else {
            contentProgress = DownloadHelper.getDownloadProgress(downloadProgress.item.androidDMContentId);
        }

        int videoProgress;
        if (downloadProgress.item.getState().equals(DownloadPackage.DownloadState.PGDownloadStateCompleted)) {
            videoProgress = 100;
        } else {
            videoProgress = DownloadHelper.getDownloadProgress(downloadProgress.item.androidDMVideoId);
        }
        // A reported 101 is clamped to 100 for both values. Example: state
        // PGDownloadStateInProgressMovie, isMovieZipMissing() false, video query returns 101. The
        // result is percentTotal 100 and percentDone 99.
        if (videoProgress == 101) {
            videoProgress = 100;
        }
        if (contentProgress == 101) {
            contentProgress = 100;
        }
        downloadProgress.percentTotal = videoProgress;
        downloadProgress.percentDone = contentProgress;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing fragment. super(0,0) turns off
     * drag and gives no default swipe directions; those are set later through setDefaultSwipeDirs
     * by the list listeners.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        public SwipeCallback() {
            super(0,0);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows that are not CarViewHolders, or whose delete control is hidden, cannot be
            // swiped. Otherwise the current default swipe directions apply.
            if (viewHolder instanceof CarListAdapter.CarViewHolder) {
                CarListAdapter.CarViewHolder carViewHolder = (CarListAdapter.CarViewHolder) viewHolder;
                if( carViewHolder.isDeleteVisible()) {
                    return super.getSwipeDirs( recyclerView, viewHolder );
                }
            }
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means rows can never be reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * position is the index the row was bound with; the holder is passed so listeners can read its
     * current adapter position and delete state.
     */
    public interface ItemActionListener {
        public void onItemClick(int position, RecyclerView.ViewHolder downViewHolder);

        public void onItemLongClick(RecyclerView.ViewHolder downViewHolder);

    }
}
