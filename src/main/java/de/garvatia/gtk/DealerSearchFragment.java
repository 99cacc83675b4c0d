/*
 * Finds dealers near a place and shows them as map markers and as a list. A place comes either
 * from the search field, geocoded by name, or from a single fused location fix that is reverse
 * geocoded; both paths end in lookupDealers, which hands the first address's country code and
 * coordinates to DealerSearchTask. The task picks a dealer service from the market mapped to that
 * country, fetches and parses JSON off the main thread, and then redraws markers, moves the camera
 * and refills the list adapter. The map arrives later through onMapReady from a map fragment added
 * half a second after the view is built, so map may still be null while other callbacks run.
 * userLocation is shared between the location callback and the task: a fix sets it, a name search
 * clears it, and it decides whether a blue user marker is drawn and how the camera is framed.
 */
package de.garvatia.gtk;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.DealerListAdapter;
import de.garvatia.gtk.data.DealerParser;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.PlaceInfo;
import de.garvatia.gtk.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that finds dealers either from a location search or from the user's
 * current location and shows them on a map and in a list
 */
public class DealerSearchFragment extends BaseTabFragment implements OnMapReadyCallback {
    /**
     * Null until onMapReady; code that draws on it either checks for null first or runs inside a
     * catch.
     */
    GoogleMap map;
    FusedLocationProviderClient locationClient;
    /**
     * Only created here; its high-accuracy priority is set once in onCreateView, before the locate
     * button is wired, so both the settings check and the update request use that priority.
     */
    final LocationRequest locationRequest;
    {
        locationRequest = new LocationRequest();
    }
    /**
     * Last accepted fix. It is null after a name search or a failed fix, and then results are
     * framed on dealers alone and no blue marker is drawn.
     */
    Location userLocation = null;
    /**
     * Placeholder replaced by the real callback in onCreateView; that same instance is passed to
     * requestLocationUpdates and removes itself in removeLocationUpdates, so it must stay the
     * registered one.
     */
    LocationCallback locationCallback = new LocationCallback();
    private SupportMapFragment mapFragment = null;
    /**
     * Marker-to-dealer pairs for the current results; cleared together with the map before each
     * redraw so no stale marker stays as a key.
     */
    Map<Marker, PlaceInfo> markers = new HashMap<>();
    /**
     * Cached on first inflation; later onCreateView calls return this same view without inflating
     * it or wiring listeners again.
     */
    private View rootView = null;
    private DealerViews views = new DealerViews();

    /**
     * Hides the compass and zoom buttons. It does nothing while map is still null, so it only
     * takes effect when called from onMapReady.
     */
    public void configureMapUi() {
        try {
            if (map != null) {
                UiSettings settings = map.getUiSettings();
                settings.setCompassEnabled(false);
                settings.setZoomControlsEnabled(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list contents with the given dealers. It relies on the DealerListAdapter
     * installed in onCreateView; without one, the cast or clear throws and the catch leaves the
     * list as it was.
     */
    public void showDealers(List<PlaceInfo> dealers) {
        try {
            DealerListAdapter adapter = ((DealerListAdapter)views.dealersList.getAdapter());
            adapter.clear();
            adapter.addAll(dealers);
            adapter.notifyDataSetChanged();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when geocoding finds no place or the task returns no dealers. Not cancelable, so back
     * or an outside tap does not dismiss it; the OK button with a null listener only closes it.
     */
    private void showNoDealersDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.noDealersTitle)).setMessage(getResources().getString(R.string.noDealersBody)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a dealer search from the first geocoder match only. Coordinates travel as strings
     * because the task takes String parameters; Double.toString and the task's Double.parseDouble
     * round-trip exactly, e.g. 48.7758 stays 48.7758. The order country, latitude, longitude must
     * match the indexes read in loadDealers.
     */
    final void lookupDealers(List<Address> matches) {
        String country;
        double lat;
        double lon;
        try {
            // An empty match list never reaches the task; the user gets the no-dealers dialog
            // instead.
            if (matches.size() == 0) {
                showNoDealersDialog();
                return;
            }
            Address address = matches.get(0);
            country = address.getCountryCode();
            lat = address.getLatitude();
            lon = address.getLongitude();
            DealerSearchFragment.DealerSearchTask task = new DealerSearchFragment.DealerSearchTask(this);
            String message = getResources().getString(R.string.lookingForDealers);
            // The toast appears before any network work, since the task runs asynchronously.
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            task.execute(new String[]{country, Double.toString(lat), Double.toString(lon)});
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the view once and wires search, locate and map setup; the elapsed time is logged on
     * every call. If anything throws, a TextView with a generic error text is returned instead,
     * and if even that fails, one showing the exception message.
     */
    public View onCreateView(final LayoutInflater oInflater, ViewGroup oContainer, Bundle oBundle) {
        View view;
        try {
            long startTimestamp = System.currentTimeMillis();
            if (rootView == null) {
                rootView = oInflater.inflate(R.layout.dealer_locator, oContainer, false);
                views.searchText = ((EditText)rootView.findViewById(R.id.searchText));
                views.locateButton = ((ImageView)rootView.findViewById(R.id.locateButton));
                views.dealersList = ((ListView)rootView.findViewById(R.id.dealersList));
                // The client and callback exist only from this point on; the search and click
                // handlers that use them are wired further down.
                locationClient = LocationServices.getFusedLocationProviderClient(this.getActivity());
                this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                this.locationCallback = new LocationCallback() {
                    // Handles one fix: centres the map on it at zoom 15, reverse geocodes it to
                    // fill the search field, then searches dealers around the found address.
                    public final void onLocationResult(LocationResult validResult) {
                        double userLatitude;
                        double userLongitude;
                        CameraUpdate cu;
                        try {
                            // One fix answers a tap on the locate button; the next tap asks again.
                            locationClient.removeLocationUpdates(this);
                            userLatitude = validResult.getLocations().get(0).getLatitude();
                            userLongitude = validResult.getLocations().get(0).getLongitude();
                            cu = CameraUpdateFactory.newLatLngZoom(new LatLng(userLatitude, userLongitude), 15.0F);
                            // Runs before any geocoding, so a fix arriving while map is still null
                            // ends in the catch below with userLocation cleared, and no search
                            // happens.
                            map.animateCamera(cu);
                            // Stored only after the camera move succeeds, so the task later frames
                            // the dealers together with this exact point.
                            userLocation = validResult.getLocations().get(0);
                        } catch (Throwable e) {
                            userLocation = null;
                            e.printStackTrace();
                            return;
                        }

                        List results;
                        Address address;
                        EditText location;
                        try {
                            try {
                                // If the fragment's view is gone when the fix arrives, the fix is
                                // kept but no search is made.
                                if (DealerSearchFragment.this.getView() == null) {
                                    return;
                                }
                                final ImageView imageview = ((ImageView)DealerSearchFragment.this.getView().findViewById(R.id.locateButton));
                                if(imageview == null){
                                    return;
                                }
                                // Marks the locate button as active once a fix is being used.
                                imageview.setImageDrawable(DealerSearchFragment.this.getResources().getDrawable(R.drawable.dealerlocate_active));
                                Geocoder geocoder = new Geocoder(getActivity());

                                try {
                                    // Asks for at most one address; an empty list is passed on and
                                    // turned into the no-dealers dialog by lookupDealers.
                                    results = geocoder.getFromLocation(userLatitude, userLongitude, 1);
                                    if (results.size() > 0) {
                                        address = (Address)results.get(0);
                                        location = ((EditText)DealerSearchFragment.this.getView().findViewById(R.id.searchText));
                                        if (location != null) {
                                            // The field shows the address's locality, e.g. a city
                                            // name, so the user sees which place the results
                                            // belong to.
                                            location.setText(address.getLocality());

                                            // The payload is a quoted key-value fragment, e.g.
                                            // '"gps":"48.8,9.2"', built from the geocoded
                                            // address's coordinates rather than the raw fix.
                                            EventLogger.getInstance().logEvent(TrackingConstants.EventType.USER_ACTION, TrackingConstants.TrackingAction.Locate, TrackingConstants.TrackingTarget.DEALER_SEARCH, TrackingConstants.EventLabel.DEFAULT, "'\"gps\":\"" + address.getLatitude() + "," + address.getLongitude() + "\"'");
                                        }

                                    }
                                    // The dealer query uses the geocoded address's country code
                                    // and coordinates, while camera framing later uses
                                    // userLocation.
                                    DealerSearchFragment.this.lookupDealers(results);
                                    return;
                                } catch (Exception geoCoderError) {
                                    // Geocoder failures, such as an IOException without network,
                                    // end here with a short toast; no dealer search is started.
                                    Log.e(DealerSearchFragment.class.toString(), "Error getting location from coordinates", geoCoderError);
                                    Toast.makeText(DealerSearchFragment.this.getActivity(), DealerSearchFragment.this.getResources().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Throwable errInMap) {
                                errInMap.printStackTrace();
                            }
                        } finally {
                            // This finally return also swallows anything thrown above, so the
                            // callback never propagates an exception.
                            return;
                        }
                    }
                };
                if(views.dealersList != null) {
                    // Starts from the current marker dealers, empty on first build, so showDealers
                    // can later cast and refill this adapter.
                    views.dealersList.setAdapter(new DealerListAdapter(getActivity(), new ArrayList(markers.values())));
                }

                if (views.searchText != null) {
                    // Posted to the search field's queue, so map setup runs on the main thread
                    // half a second after onCreateView has returned.
                    views.searchText.postDelayed(new Runnable() {
                        public final void run() {
                            try {
                                // Any map fragment already registered for the container is removed
                                // first, so only the new one stays there.
                                mapFragment = ((SupportMapFragment)DealerSearchFragment.this.getFragmentManager().findFragmentById(R.id.dealersMap));
                                if (mapFragment != null && mapFragment.isAdded()) {
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.remove(mapFragment);
                                    // commitAllowingStateLoss lets the delayed transaction go
                                    // through even if the activity state was saved in the
                                    // meantime; the change may then be lost on restore.
                                    ft.commitAllowingStateLoss();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                mapFragment = SupportMapFragment.newInstance();
                                FragmentTransaction sft = getFragmentManager().beginTransaction();
                                sft.add(R.id.dealersMap, mapFragment);
                                sft.commitAllowingStateLoss();
                                // onMapReady on this fragment receives the map asynchronously;
                                // until then map stays null.
                                mapFragment.getMapAsync(DealerSearchFragment.this);
                            } catch (Throwable errinMap) {
                                errinMap.printStackTrace();
                                return;
                            }
                        }
                    }, 500);
                }

                if (views.searchText != null) {
                    views.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Returning false when offline or for other actions leaves the key to
                            // default handling; a search starts only for the IME search action
                            // with network.
                            if (!((GTKApp) AppApplication.getAppContext()).isNetworkConnected() || actionId != EditorInfo.IME_ACTION_SEARCH) {
                                return false;
                            }

                            try {
                                // A name search drops any earlier fix, so results are framed on
                                // dealers only, without the blue user marker.
                                userLocation = null;
                                if (DealerSearchFragment.this.getView() == null) {
                                    return true;
                                }
                                final ImageView imageview = (ImageView)DealerSearchFragment.this.getView().findViewById(R.id.locateButton);
                                if(imageview == null){
                                    return true;
                                }
                                imageview.setImageDrawable(DealerSearchFragment.this.getResources().getDrawable(R.drawable.dealerlocate_active));
                                final EditText searchText = ((EditText)DealerSearchFragment.this.getView().findViewById(R.id.searchText));
                                try {
                                        Geocoder geoCoder = new Geocoder(DealerSearchFragment.this.getActivity());
                                        // The default locale's country code is appended to bias
                                        // the match, e.g. "Stuttgart" under a German locale
                                        // becomes "Stuttgart, DE"; only one match is asked for.
                                        List matches = geoCoder.getFromLocationName(searchText.getText().toString() + ", " + Locale.getDefault().getCountry(), 1);
                                        DealerSearchFragment.this.lookupDealers(matches);
                                        // Logged after the task has been started, with the raw
                                        // query text in the same quoted fragment form as the
                                        // locate event.
                                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.USER_ACTION, TrackingConstants.TrackingAction.EnterText, TrackingConstants.TrackingTarget.DEALER_SEARCH, TrackingConstants.EventLabel.DEFAULT, "'\"searchstring\":\"" + searchText.getText().toString() + "\"'");
                                } catch (Exception errInGeoCoder) {
                                    Log.e(DealerSearchFragment.class.toString(), "Error getting location from name", errInGeoCoder);
                                    Toast.makeText(DealerSearchFragment.this.getActivity(), DealerSearchFragment.this.getResources().getString(R.string.errorFetchingDealers), Toast.LENGTH_SHORT).show();
                                }
                                // Runs after both success and geocoder failure, since the inner
                                // catch does not leave this block.
                                AppApplication.hideKeyboard(searchText.getWindowToken());
                            } catch (Throwable errInSearch) {
                                errInSearch.printStackTrace();
                            } finally {
                                // Every path past the action check consumes the event, including
                                // early returns and errors.
                                return true;
                            }
                        }
                    });
                }

                if (views.locateButton != null) {
                    // A tap first checks that the device's location settings satisfy the
                    // high-accuracy request; updates are requested only when they do and the
                    // permission is held.
                    views.locateButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                                Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
                                task.addOnSuccessListener(getActivity(), new OnSuccessListener() {
                                    public final void onSuccess(Object response) {
                                        try {
                                            // Before API 23 the permission is granted at install
                                            // time, so updates are requested directly.
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                if (DealerSearchFragment.this.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                    // The callback removes itself after its first fix,
                                                    // so each successful tap yields at most one search.
                                                    DealerSearchFragment.this.locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                                                } else {
                                                    // Asked again after a denial too; the system shows its dialog
                                                    // unless the user chose not to be asked again.
                                                    DealerSearchFragment.this.getActivity().requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 963241);
                                                }
                                            } else {
                                                DealerSearchFragment.this.locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }
                                });
                                task.addOnFailureListener(getActivity(), new OnFailureListener() {
                                    public final void onFailure(@NonNull Exception exception) {
                                        try {
                                            // Only errors the user can resolve through a system
                                            // dialog are handled; other failures leave the tap
                                            // without effect.
                                            if (!(exception instanceof ResolvableApiException)) {
                                                return;
                                            }
                                            ResolvableApiException resolvable = (ResolvableApiException)exception;
                                            try {
                                                // Shows the system dialog for changing location
                                                // settings; its result goes to the activity's
                                                // onActivityResult under request code 1000.
                                                resolvable.startResolutionForResult(getActivity(), 1000);
                                            } catch (IntentSender.SendIntentException e) {
                                                // the settings dialog could not be shown; ignored
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Throwable oErrOnLocateClick) {
                                oErrOnLocateClick.printStackTrace();
                            }
                        }
                    });
                }
            }

            long endTimestamp = System.currentTimeMillis();
            String logString = "onCreateView() took: " + (endTimestamp - startTimestamp) + "ms";
            Log.d("DealersearchFragment", logString);
            return rootView;
        } catch (Throwable oErrOnViewCreate) {
            System.gc();
            oErrOnViewCreate.printStackTrace();
            try {
                Context context = getContext();
                TextView tv = new TextView(context);
                tv.setText(context.getText(R.string.techErrorOnViewCreate));
                view = tv;
            } catch (Throwable tvError) {
                tvError.printStackTrace();
                // Last resort: a bare TextView with the exception's message, which may be null and
                // then shows nothing.
                view = new TextView(getContext());
                ((TextView)view).setText(oErrOnViewCreate.getMessage());
            }

        }

        return view;
    }

    /**
     * Receives the map from getMapAsync; the field stays set for later results, and the map UI is
     * configured right away.
     */
    public void onMapReady(GoogleMap gmap) {
        try {
            map = gmap;
            configureMapUi();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads dealers in the background from three string parameters, then draws them on the
     * fragment's map and list on the main thread. The fragment and its map are null-checked before
     * drawing.
     */
    public final class DealerSearchTask extends AsyncTask {
        DealerSearchFragment fragment;

        public DealerSearchTask(DealerSearchFragment dealerSearch) {
            fragment = dealerSearch;
        }

        /**
         * Returns null when fewer than three parameters are given or anything throws, including
         * network and parse errors; otherwise the parsed list.
         */
        private static List<PlaceInfo> loadDealers(String... input) {
            try {
                if (input.length < 3) {
                    Log.e(DealerSearchFragment.class.toString(), "The AsyncTask does not have three parameters");
                    return null;
                } else {
                    DealerParser parser = new DealerParser();
                    String countryCode = input[0];
                    double lat = Double.parseDouble(input[1]);
                    double lon = Double.parseDouble(input[2]);
                    String market;
                    // Codes are lower-cased with the English locale, so e.g. "DE" is looked up as
                    // "de" regardless of device locale; a null or unmapped code gives market
                    // "none".
                    if (countryCode != null && parser.regionByCountry.containsKey(countryCode.toLowerCase(Locale.ENGLISH))) {
                        market = parser.regionByCountry.get(countryCode.toLowerCase(Locale.ENGLISH));
                    } else {
                        market = "none";
                    }

                    // Three services by market: "no" and "dk" read a fixed per-market file, "usa"
                    // and "can" a coordinate query, and every other market, "none" included, a
                    // proximity search. Comparisons ignore case, so a mapped value of "USA" takes
                    // the same branch as "usa".
                    if (!market.equalsIgnoreCase("no") && !market.equalsIgnoreCase("dk")) {
                        if (!market.equalsIgnoreCase("usa") && !market.equalsIgnoreCase("can")) {
                            // Latitude and longitude form one search key joined by %7C, e.g.
                            // 48.7758%7C9.1829; the market fills both the market and pool
                            // parameters.
                            String dealerUrl = "https://www.carmaker.example/all/DealerAppService/Enquiry.asmx/GetDealers?searchMode=proximity&_locationType=centre&market=" + market + "&pool=" + market + "&searchKey=" + lat + "%7C" + lon + "&language=";
                            StringBuilder urlBuilder;
                            // The language is "zh" only for market "china"; every other market
                            // sends "none".
                            if (market.equalsIgnoreCase("china")) {
                                urlBuilder = new StringBuilder();
                                dealerUrl = urlBuilder.append(dealerUrl).append("zh").toString();
                            } else {
                                urlBuilder = new StringBuilder();
                                dealerUrl = urlBuilder.append(dealerUrl).append("none").toString();
                            }

                            return DealerParser.parseDealerSearchResult(HttpUtils.fetchJson(dealerUrl));
                        } else {
                            // Coordinates go as separate lat and long parameters, and the reply is
                            // parsed as a plain array, unlike the other two branches.
                            String dealerUrl = "https://connector.example/PD/connector/hook.php?action=getDealersLoc&country=" + market + "&lat=" + lat + "&long=" + lon;
                            return DealerParser.parseDealerArray(HttpUtils.fetchJson(dealerUrl));
                        }
                    } else {
                        // The "?" in the template is replaced by the lower-cased market; this
                        // dealer list is per market and does not use the coordinates.
                        String dealerUrl = "https://dealerdata.example/p/dealers_?.json".replace("?", market.toLowerCase(Locale.ENGLISH));
                        return DealerParser.parseDealerSearchResult(HttpUtils.fetchJson(dealerUrl));
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The cast works because lookupDealers passes a String[] as the varargs array; any other
         * caller must pass a String array too.
         */
        protected final Object doInBackground(Object[] params) {
            return loadDealers((String[])params);
        }

        /**
         * Runs on the main thread. A null result from failed loading throws at size() and ends in
         * the outer catch, so neither the map nor the list changes.
         */
        protected final void onPostExecute(Object oresult) {
            List result = (List)oresult;
            try {
                super.onPostExecute(result);
                // Drawing continues after the dialog, so for an empty result the map is cleared
                // and the list emptied.
                if (result.size() == 0) {
                    DealerSearchFragment.this.showNoDealersDialog();
                }

                try {
                    if (fragment != null && fragment.map != null && fragment.markers != null) {
                        // Old markers are removed from both the map and the lookup map, so each
                        // Marker key belongs to the current results.
                        fragment.map.clear();
                        fragment.markers.clear();
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        Iterator iterator = result.iterator();

                        while (iterator.hasNext()) {
                            PlaceInfo oPlaceInfo = (PlaceInfo)iterator.next();
                            LatLng oPlaceLatLng;
                            oPlaceLatLng = new LatLng(oPlaceInfo.latitude, oPlaceInfo.longitude);
                            Marker oPlaceMarker;
                            oPlaceMarker = fragment.map.addMarker(new MarkerOptions().position(oPlaceLatLng));
                            fragment.markers.put(oPlaceMarker, oPlaceInfo);
                            // The bounds gather every dealer position so the camera can show all
                            // of them at once.
                            boundsBuilder.include(oPlaceLatLng);
                        }

                        try {
                            if (fragment.userLocation != null && fragment.map != null) {
                                // The user's position gets a blue default marker that is not put
                                // into markers, so no dealer is mapped to it.
                                fragment.map.addMarker(new MarkerOptions().position(new LatLng(fragment.userLocation.getLatitude(), fragment.userLocation.getLongitude())).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // With dealers, fit all of them plus the user's fix with 40 px padding;
                        // with none but a fix, zoom 10 on the fix; with neither, the camera stays
                        // where it is.
                        if (result.size() > 0) {
                            if (fragment.userLocation != null) {
                                boundsBuilder.include(new LatLng(fragment.userLocation.getLatitude(), fragment.userLocation.getLongitude()));
                            }

                            // newLatLngBounds with padding needs the map laid out; if it throws,
                            // the catch below skips the camera but the list is still refreshed.
                            CameraUpdate oCamUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 40);
                            fragment.map.animateCamera(oCamUpdate);

                        } else if (fragment.userLocation != null) {
                            CameraUpdate oCamUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(fragment.userLocation.getLatitude(), fragment.userLocation.getLongitude()), 10.0F);
                            fragment.map.animateCamera(oCamUpdate);
                        }
                    }
                } catch (Throwable oErrOnMap) {
                    oErrOnMap.printStackTrace();
                }

                if (fragment != null) {
                    // The list is refreshed last and apart from the map, so results reach the list
                    // even when the map is not ready.
                    fragment.showDealers(result);
                }
            } catch (Throwable oErrOnPost) {
                oErrOnPost.printStackTrace();
            }
        }
    }

    /**
     * Holds the three views found once in onCreateView; a field is null if the layout lacks that
     * view, and the wiring code checks each one before use.
     */
    protected static class DealerViews {
        ListView dealersList;
        EditText searchText;
        ImageView locateButton;
    }
}
