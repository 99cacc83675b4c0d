/*
 * Tablet dealer search that keeps the search pane, result list and search overlay at one third of
 * the screen width and shows dealer details as DealerInfoFragments added over the map. List taps
 * and marker taps take the same path: hide the list, add a detail fragment on the back stack and
 * zoom the camera to the dealer. showDealers reveals the overlay and the fading-in list. Map taps,
 * the overlay back button and edits to the search text hide or empty them. The column width and
 * overlay margin live in static fields that are passed to each detail fragment.
 */
package de.garvatia.gtk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.DealerListAdapter;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.PlaceInfo;

import java.util.List;

public final class TabletDealerSearchFragment extends DealerSearchFragment {
    /**
     * Cached root view; later onCreateView calls return it without repeating the setup.
     */
    private View rootView = null;
    /**
     * simple struct with all field used for the search fragment layout
     * 
     * 
     */
    private static final class DealerSearchViews extends DealerViews {

        /**
         * The overlay repeats the current search text above the results, searchLayout is the side
         * pane, and backButton closes the overlay.
         */
        View overlay;
        View searchLayout;
        ImageView backButton;

    }

    public TabletDealerSearchFragment() {
        super();
    }

    private DealerSearchViews views = new DealerSearchViews();

    /**
     * Static, so it is shared by all instances. It is set to one third of the screen width in
     * onCreateView and passed to every detail fragment.
     */
    private static int columnWidth;
    /**
     * Stays 0 until the overlay's first layout pass has run, so a detail shown before then
     * receives 0.
     */
    private static int leftMargin;

    private void setSearchOverlayVisible(boolean visible) {
        // Does nothing if the layout has no overlay. Showing copies the current search text into
        // the overlay; hiding uses GONE, which removes it from layout.
        if (views.overlay != null) {
            if (visible) {
                ((TextView) views.overlay.findViewById(R.id.searchTextDescription)).setText(views.searchText
                        .getText());
                views.overlay.setVisibility(View.VISIBLE);
            } else {
                views.overlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void configureMapUi() {
        try {
            super.configureMapUi();
            if (map != null) {
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            if (markers.containsKey(marker)) {

                                // A null name with INCLUSIVE pops every back stack entry, so
                                // details from earlier taps go away. The pop and the later add are
                                // both queued and run in this order.
                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                setListVisibility(View.GONE);
                                showDealerDetail(markers.get(marker));
                                moveCamera(marker.getPosition().latitude, marker.getPosition().longitude);
                                return true;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Unregistered markers still return true, consuming the tap with no
                        // action.
                        return true;
                    }
                });
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        try {
                            // hide the dealer list on click if it is shown
                            if (views.dealersList.getVisibility() == View.VISIBLE) {
                                setListVisibility(View.GONE);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void moveCamera(double latitude, double longitude) {
        // Fixed zoom level 17 with an animated move. map must already be set; both callers wrap
        // this call in try/catch.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17);
        map.animateCamera(cu);
    }

    public void setListVisibility(int visibility) {
        views.dealersList.setVisibility(visibility);
        // Only showing is animated: the fade-in starts after the list becomes visible, and hiding
        // is immediate.
        if (visibility == View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.dealers_fadein);
            views.dealersList.startAnimation(fade);
        }
    }

    public void showDealerDetail(PlaceInfo dealer) {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DealerInfoFragment fragment = new DealerInfoFragment();
            Bundle args = new Bundle();
            args.putSerializable("dealer", dealer);
            // The static column width and margin travel as serializable Integers alongside the
            // dealer.
            args.putSerializable("customWidth", columnWidth);
            args.putSerializable("leftMargin", leftMargin);
            fragment.setArguments(args);
            ft.add(R.id.mainLayoutDealerSearch, fragment, null);
            // On the back stack, so a back press or the next marker tap's pop removes it.
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showDealers(List<PlaceInfo> dealers) {
        // After the base class fills the list, the overlay and list are shown whatever the result
        // count, even for no dealers.
        super.showDealers(dealers);
        setSearchOverlayVisible(true);
        setListVisibility(View.VISIBLE);
    }

    /**
     * The NewApi suppression covers removeOnGlobalLayoutListener, which was added in API level 16.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (rootView == null) {

                rootView = super.onCreateView(inflater, container, savedInstanceState);
                views.searchText = (EditText) rootView.findViewById(R.id.searchText);
                views.locateButton = (ImageView) rootView.findViewById(R.id.locateButton);
                views.dealersList = (ListView) rootView.findViewById(R.id.dealersList);
                views.searchLayout = rootView.findViewById(R.id.searchLayoutTablet);

                views.overlay = rootView.findViewById(R.id.linearLayoutMainSearchOver);
                views.backButton = (ImageView) rootView.findViewById(R.id.backButtonImgOver);

                // Any edit to the search text empties the current adapter, so results of the
                // previous query vanish at once; the cast requires a DealerListAdapter.
                views.searchText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (views.dealersList.getAdapter() != null && views.dealersList.getAdapter().getCount() > 0) {
                                ((DealerListAdapter) views.dealersList.getAdapter()).clear();
                                ((DealerListAdapter) views.dealersList.getAdapter()).notifyDataSetChanged();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                /*
                 * configure click listener on dealer list. A click on dealer
                 * -> show detail page
                 */
                views.dealersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_up, R.animator.slide_up);

                            PlaceInfo selectedDealer = (PlaceInfo) parent.getItemAtPosition(position);
                            // Same steps as a marker tap, except the back stack is not cleared
                            // first, so each list pick stacks another detail entry.
                            setListVisibility(View.GONE);
                            showDealerDetail(selectedDealer);
                            moveCamera(selectedDealer.latitude, selectedDealer.longitude);

                            EventLogger.getInstance().logEvent(TrackingConstants.EventType.DealerSearch,
                                    TrackingConstants.TrackingAction.Select,
                                    TrackingConstants.TrackingTarget.DealerList,
                                    TrackingConstants.EventLabel.DealerName,
                                    "'\"dealername\":\"" + selectedDealer.name + "\"'");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

                // stretch the side pane to 1/3 of the screen
                Resources resources = getResources();
                float screenWidth = resources.getDisplayMetrics().widthPixels;
                // Example: a 2048-pixel-wide screen gives 2048 / 3 = 682.67, truncated to 682.
                columnWidth = (int) (screenWidth / 3);
                if (views.searchLayout != null) {
                    // Setting the width on the existing layout params takes effect because this
                    // view has not yet been laid out.
                    views.searchLayout.getLayoutParams().width = columnWidth;
                }

                // make overlay 1/3 screen width as well
                if (views.overlay != null) {
                    views.overlay.getLayoutParams().width = columnWidth;

                    // remember the overlay's left margin once it has been laid out
                    views.overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if (views.overlay != null) {
                                // Removes itself first so the margin is read once, on the first
                                // layout pass; the cast needs margin layout params from the
                                // overlay's parent.
                                views.overlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) views.overlay.getLayoutParams();
                                // Written to the static field, so later showDealerDetail calls
                                // from any instance pass this value.
                                leftMargin = layoutParams.leftMargin;
                            }
                        }
                    });

                }

                // make list 1/3 screen width as well
                if (views.dealersList != null) {
                    views.dealersList.getLayoutParams().width = columnWidth;
                }

                // hide list and overlay on overlay back click
                if (views.backButton != null) {
                    views.backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Hides the list and overlay; detail fragments already added stay
                                // in place.
                                setListVisibility(View.GONE);
                                setSearchOverlayVisible(false);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // On later calls the cached view is reused and only the overlay is hidden.
                setSearchOverlayVisible(false);
            }
            return rootView;

        } catch (Throwable e) {
            // Same fallback chain as the base class: error text first, then the exception message.
            System.gc();
            e.printStackTrace();
            try {
                Context context = getContext();
                TextView view = new TextView(context);
                view.setText(context.getText(R.string.techErrorOnViewCreate));
                return view;
            } catch (Throwable t) {
                t.printStackTrace();
                TextView view = new TextView(getContext());
                view.setText(e.getMessage());
                return view;
            }
        }
    }
}
