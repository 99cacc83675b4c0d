/*
 * Phone dealer search built on DealerSearchFragment. The cached root view is wired once: a dealer
 * list whose items open a DealerInfoExtendedFragment, a list button that toggles the sliding pane,
 * and touch listeners that stop the enclosing pager from intercepting right-half gestures. A
 * marker tap shows a bottom popup whose address, phone, email and website lines launch map,
 * dialer, mail and browser intents. showDealers shows the list button only when there are results.
 * closeSubScreen removes the detail fragment or closes the open pane.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.intent.IntentHelper;
import de.garvatia.gtk.layouts.MapSlidingPaneLayout;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.PlaceInfo;

import java.util.List;

public class MapDealerFragment extends DealerSearchFragment {
    /**
     * Cached root view; once set, onCreateView returns it again instead of inflating, so lookups
     * and listeners are set up only on the first call.
     */
    private View rootView = null;
    /**
     * simple struct with all field used for the map fragment layout
     * 
     * 
     */
    static final class MapFragmentViews extends de.garvatia.gtk.DealerSearchFragment.DealerViews {

        /**
         * Filled by onCreateView together with the inherited search text, locate button and dealer
         * list; null before that or when the layout lacks the id.
         */
        MapSlidingPaneLayout slidingPane;
        ImageButton listButton;

    }

    public MapDealerFragment() {

        super();

    }

    /**
     * Package-visible so ClearSearchClickListener can reach the pane and search field; each
     * fragment instance owns its own holder.
     */
    MapFragmentViews views = new MapFragmentViews();

    @Override
    public final void configureMapUi() {
        // Base map setup runs first; the marker listener is installed only if the base class
        // produced a map.
        try {
            super.configureMapUi();
            if (map != null) {
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            // Only markers registered in the markers map get a popup; an unknown
                            // marker is consumed without any action.
                            if (markers.containsKey(marker)) {
                                // Final so the click listeners below can capture the dealer.
                                final PlaceInfo dealer = markers.get(marker);
                                try {
                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                    // Inflated without a parent because a PopupWindow hosts it;
                                    // each field below is null-checked, so a layout missing one
                                    // simply skips it.
                                    View customView = inflater.inflate(R.layout.dealer_info, null);
                                    TextView location = (TextView) customView.findViewById(R.id.textLocation);
                                    if (location != null) {
                                        // The lines show name, street, then city followed by zip on
                                        // one line.
                                        location.setText(dealer.name + "\n" + dealer.street + "\n" + dealer.city + " "
                                                + dealer.zip);
                                        location.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // Each action catches and prints its own failure, so
                                                    // the popup stays usable.
                                                    IntentHelper.openMap(getActivity(), dealer.formatAddress());
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    TextView phone = (TextView) customView.findViewById(R.id.textPhone);
                                    if (phone != null) {
                                        phone.setText(dealer.phone);
                                        phone.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    IntentHelper.dial(getActivity(), dealer.phone);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    TextView email = (TextView) customView.findViewById(R.id.textEmail);
                                    if (email != null) {
                                        email.setText(dealer.email);
                                        email.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    IntentHelper.sendEmail(getActivity(), dealer.email);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    TextView url = (TextView) customView.findViewById(R.id.textUrl);
                                    if (url != null) {
                                        url.setText(dealer.website);
                                        url.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    IntentHelper.openWebsite(getActivity(), dealer.website);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    // PopupWindow
                                    final PopupWindow popupWindow = new PopupWindow();
                                    // What to display in Popup
                                    popupWindow.setContentView(customView);
                                    // Set layout parameter and size of Popup
                                    popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // Width is the fragment view minus two tenths in integer
                                    // steps: a 1085-pixel view gives 1085/10 = 108, times 2 = 216,
                                    // so 869 pixels.
                                    popupWindow.setWidth(getView().getWidth() - (getView().getWidth() / 10 * 2));
                                    popupWindow.setOutsideTouchable(true);
                                    // The popup is then placed at the bottom centre, raised by a
                                    // tenth of the view height, e.g. 192 pixels for a 1920-pixel
                                    // view.
                                    popupWindow.setBackgroundDrawable(new ColorDrawable(
                                            Color.TRANSPARENT));
                                    // Popup will be displayed at the bottom
                                    popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0,
                                            getView().getHeight() / 10);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showDealers(List<PlaceInfo> dealers) {
        try {
            super.showDealers(dealers);

            // The base class fills the list first. The list button is then shown for any non-empty
            // result and set INVISIBLE, keeping its space, for an empty one. A null list throws
            // and is only printed.
            if (dealers.size() > 0) {
                setPaneVisible(true);
            } else {
                setPaneVisible(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the list button is toggled here, not the pane itself.
     */
    private void setPaneVisible(boolean visible) {
        try {
            views.listButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * function tries its best to close the currently active sub-screen
     * 
     * @return true if something was closed
     */
    public final boolean closeSubScreen() {
        try {

            // Checks what fills the dealer search container. A visible DealerInfoExtendedFragment
            // is removed. With no fragment there, an open sliding pane is closed. Any other
            // fragment, a hidden detail fragment or a closed pane gives false.
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                Fragment content = fm.findFragmentById(R.id.mainLayoutDealerSearch);
                if (content instanceof DealerInfoExtendedFragment) {
                    if (content.isVisible()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        if (ft != null) {
                            ft.remove(content);
                            // Lets the removal go through even after the activity state was saved,
                            // at the cost of losing it if that saved state is restored.
                            ft.commitAllowingStateLoss();
                            return true;
                        }
                    }
                } else if (content == null) {
                    if (views.slidingPane.opened) {
                        views.slidingPane.toggle();
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            if (rootView == null) {

                // The base class inflates the layout; ids missing from it leave the matching
                // fields null.
                rootView = super.onCreateView(inflater, container, savedInstanceState);
                views.searchText = (EditText) rootView.findViewById(R.id.searchText);
                views.locateButton = (ImageView) rootView.findViewById(R.id.locateButton);
                views.dealersList = (ListView) rootView.findViewById(R.id.dealersList);
                views.slidingPane = (MapSlidingPaneLayout) rootView.findViewById(R.id.slidingPaneLayout);
                views.listButton = (ImageButton) rootView.findViewById(R.id.listBtn);

                if (views.dealersList != null) {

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

                                DealerInfoExtendedFragment fragment = new DealerInfoExtendedFragment();
                                Bundle args = new Bundle();
                                // Adapter items are PlaceInfo objects; the chosen dealer travels
                                // serialized under the key dealer, the key the detail fragment is
                                // given.
                                args.putSerializable("dealer", selectedDealer);
                                fragment.setArguments(args);

                                // Added without addToBackStack, so closeSubScreen removes it
                                // explicitly.
                                ft.add(R.id.mainLayoutDealerSearch, fragment, null);
                                ft.commitAllowingStateLoss();

                                // The label wraps the name in quotes: a dealer named Example gives
                                // '"dealername":"Example"' with the outer single quotes included.
                                EventLogger.getInstance().logEvent(TrackingConstants.EventType.DealerSearch,
                                        TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.DealerList,
                                        TrackingConstants.EventLabel.DealerName,
                                        "'\"dealername\":\"" + selectedDealer.name + "\"'");

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Sits outside the dealer list check; a missing list button throws here, and the
                // catch below returns the fallback view.
                views.listButton.setOnClickListener(new ClearSearchClickListener(this));
            }

            // Both touch listeners are set again on every call, even when the cached view is
            // reused.
            if (views.slidingPane != null) {
                views.slidingPane.setOnTouchListener(new PagerTouchListener());
            }
            if (rootView != null) {
                rootView.setOnTouchListener(new PagerTouchListener());
            }
            return rootView;
        } catch (Throwable e) {
            // Same fallback chain as the base class: error text first, then the exception message
            // if even that fails.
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

    /**
     * Attached to both the sliding pane and the root view.
     */
    public final class PagerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // The touch x, relative to the touched view, is compared with half the display
                // width: on a 1080-pixel display only x above 540 qualifies.
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // touches on the right half of the screen: keep the enclosing
                // pager from intercepting them
                if (event.getX() > metrics.widthPixels / 2) {

                    // Walks up from the fragment root through its parents until it finds the view
                    // with id pager; the loop stops early when a parent is null.
                    View view = getView();
                    boolean foundContainer = false;
                    ViewParent container = null;
                    while (!foundContainer) {
                        if (view.getId() == R.id.pager) {
                            container = (ViewParent) view;
                            foundContainer = true;
                        } else {
                            view = (View) view.getParent();
                            if (view == null) {
                                break;
                            }
                        }
                    }

                    // Asks the container, and through it its ancestors, not to intercept the rest
                    // of this gesture. Returning false still lets the touched view handle the
                    // event normally.
                    container.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Left-half touches and caught failures also return false and leave interception to
            // the parents.
            return false;
        }

    }
}
