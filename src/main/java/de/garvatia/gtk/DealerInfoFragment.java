/*
 * Builds a compact dealer panel from arguments that hold the dealer, a custom width and a left
 * margin. It sizes the tablet info container to width plus margin, shows the name, a two-line
 * address, phone, email and website, and wires each contact field to the matching IntentHelper
 * action. The back and search images both pop the fragment back stack. A failure during view
 * creation returns a text view with an error message instead.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.intent.IntentHelper;
import de.garvatia.gtk.model.PlaceInfo;

public final class DealerInfoFragment extends BaseTabFragment {

    /**
     * Loaded from the arguments in onCreateView; the click listeners read this field when they are
     * clicked.
     */
    private PlaceInfo dealer;

    /**
     * Added to leftMargin to size the tablet container; it stays 0 if loading from the arguments
     * fails first.
     */
    private int customWidth;

    private int leftMargin;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.dealer_info, parent, false);

            // The three reads share one try block, so if one throws, the later fields keep their
            // previous values (0 or null at first); for example, a missing customWidth unboxes
            // null and stops before leftMargin is read.
            try {
                dealer = (PlaceInfo) getArguments().getSerializable("dealer");
                customWidth = (Integer) getArguments().getSerializable("customWidth");
                leftMargin = (Integer) getArguments().getSerializable("leftMargin");

            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (dealer != null) {
                LinearLayout layoutDealerMoreInfoTablet = (LinearLayout) rootView.findViewById(R.id.layoutDealerMoreInfoTablet);
                if (layoutDealerMoreInfoTablet != null) {
                    // Width is written straight into the existing layout params; for example,
                    // customWidth 600 and leftMargin 40 give 640.
                    layoutDealerMoreInfoTablet.getLayoutParams().width = customWidth + leftMargin;
                }

                TextView txtView = (TextView) rootView.findViewById(R.id.textLocationName);
                if (txtView != null) {
                    txtView.setText(dealer.name);
                }
                txtView = (TextView) rootView.findViewById(R.id.textLocation);
                if (txtView != null) {
                    // The displayed address puts the street on one line and city then zip on the
                    // next, while a tap sends formatAddress to the map.
                    txtView.setText(dealer.street + "\n" + dealer.city + " " + dealer.zip);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.openMap(getActivity(), dealer.formatAddress());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.textPhone);
                if (txtView != null) {
                    txtView.setText(dealer.phone);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.dial(getActivity(), dealer.phone);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.textEmail);
                if (txtView != null) {
                    txtView.setText(dealer.email);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.sendEmail(getActivity(), dealer.email);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                txtView = (TextView) rootView.findViewById(R.id.textUrl);
                if (txtView != null) {
                    txtView.setText(dealer.website);
                    txtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                IntentHelper.openWebsite(getActivity(), dealer.website);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                ImageView imgView = (ImageView) rootView.findViewById(R.id.backButtonImg);
                if (imgView != null) {
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                // popBackStackImmediate pops synchronously, so the back stack is
                                // already popped when the click handler returns.
                                getFragmentManager().popBackStackImmediate();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The search button performs the same back-stack pop as the back button.
                imgView = (ImageView) rootView.findViewById(R.id.searchButtonImg);
                if (imgView != null) {
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            try {
                                getFragmentManager().popBackStackImmediate();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return rootView;
        } catch (Throwable e) {
            // Fallback path: request a garbage collection, then show the localized error text, or
            // the exception's message if that lookup also fails.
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
}
