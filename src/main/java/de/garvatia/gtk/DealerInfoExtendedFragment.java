/*
 * Builds a dealer detail tab from a place passed in the arguments under "dealer". It fills the
 * name, address, phone, email and website views and underlines the last four, which open a map,
 * the dialer, a mail client or a browser. After half a second it swaps a fresh map fragment into
 * the dealersMapDetail container. When that map is ready, onMapReady drops a marker at the
 * dealer's coordinates and centers the camera there. Any failure while building the view is
 * caught, and a plain text view with an error message is returned instead.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.intent.IntentHelper;
import de.garvatia.gtk.model.PlaceInfo;

public final class DealerInfoExtendedFragment extends BaseTabFragment implements OnMapReadyCallback {

    /**
     * Map child hosted in dealersMapDetail; it is replaced each time the delayed runnable runs and
     * is handed this fragment as its ready callback.
     */
    private SupportMapFragment mapFragment = null;

    /**
     * Reads the dealer from the arguments on every call rather than caching it, so each click
     * listener and onMapReady reads it again; arguments must have been set.
     */
    private PlaceInfo getDealer() {
        return (PlaceInfo) getArguments().getSerializable("dealer");
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.dealer_info_extended, parent, false);

            // Without a dealer, the inflated layout is returned with no text filled in and no map
            // scheduled.
            if (getDealer() != null) {
                TextView nameView = (TextView) rootView.findViewById(R.id.name);
                if (nameView != null) {
                    nameView.setText(getDealer().name);
                }
                TextView txtView = (TextView) rootView.findViewById(R.id.street);
                if (txtView != null) {
                    txtView.setText(getDealer().formatAddress());
                    // The underline flag is ORed onto the existing paint flags, so it adds the
                    // link styling without clearing the other flags.
                    txtView.setPaintFlags(txtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.openMap(getActivity(), getDealer().formatAddress());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.phone);
                if (txtView != null) {
                    txtView.setText(getDealer().phone);
                    txtView.setPaintFlags(txtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.dial(getActivity(), getDealer().phone);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.email);
                if (txtView != null) {
                    txtView.setText(getDealer().email);
                    txtView.setPaintFlags(txtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.sendEmail(getActivity(), getDealer().email);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.website);
                if (txtView != null) {
                    txtView.setText(getDealer().website);
                    txtView.setPaintFlags(txtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.openWebsite(getActivity(), getDealer().website);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The name view only hosts the delayed post; if that view is missing, no map is
                // ever set up.
                if (nameView != null) {
                    nameView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // Any map fragment already registered under the container id, for
                                // example from an earlier view creation, is removed first so only
                                // one map sits in the container.
                                mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.dealersMapDetail);
                                if (mapFragment != null && mapFragment.isAdded()) {
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.remove(mapFragment);
                                    // commitAllowingStateLoss lets the transaction run even after
                                    // state has been saved, at the cost of the change possibly not
                                    // surviving a restore.
                                    transaction.commitAllowingStateLoss();
                                }
                            } catch (Throwable e) {
                                // ignoring
                            }

                            try {
                                mapFragment = SupportMapFragment.newInstance();

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.add(R.id.dealersMapDetail, mapFragment);
                                transaction.commitAllowingStateLoss();

                                // getMapAsync calls onMapReady on this fragment once the map can
                                // be used.
                                mapFragment.getMapAsync(DealerInfoExtendedFragment.this);
                            } catch (Throwable e) {
                                // ignoring
                            }
                        }
                    }, 500L);
                }
            }

            return rootView;
        } catch (Throwable e) {
            // Fallback path: request a garbage collection, then show the localized error text, or
            // the exception's message if even that fails.
            System.gc();
            e.printStackTrace();

            try {
                Context context = getContext();
                final TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            } catch (Throwable t) {
                t.printStackTrace();
                final TextView textView = new TextView(getContext());
                textView.setText(e.getMessage());
                return textView;
            }
        }
    }

    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        // The marker and the camera both use the dealer's latitude and longitude; the camera zoom
        // level is 10.
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.wappen);
        MarkerOptions markerOptions = new MarkerOptions().position(
                new LatLng(getDealer().latitude, getDealer().longitude)).icon(icon);

        googleMap.addMarker(markerOptions);

        CameraUpdate cameraInitUpdate =
                CameraUpdateFactory.newLatLngZoom(new LatLng(getDealer().latitude, getDealer().longitude), 10);
        // moveCamera jumps to the position without animation.
        googleMap.moveCamera(cameraInitUpdate);
    }
}
