/*
 * Shows practical tips, each rendered in a WebView with a details button that opens the tip's
 * content screen. The constructor fixes twoColumns: on a tablet whose activity has no fragment in
 * details_frag, every item is a row holding two tips side by side; otherwise every item is one
 * tip. getItemCount, onCreateViewHolder and onBindViewHolder all repeat the same tablet and
 * twoColumns test, which keeps the holder type created in step with the holder type cast during
 * binding. bindTip fills one TipHolder in both layouts.
 */
package de.garvatia.gtk.adapter;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.WebViewHelper;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.ScreenState;

public final class PracticalTipsAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AppCompatActivity activity;
    private boolean twoColumns = false;
    /**
     * Backing array; null counts as zero items.
     */
    private ScreenState[] tips;

    /**
     * Binds one tip into a TipHolder: the touch handler opens the tip, and the WebView shows the
     * tip's prepared HTML with the tip's folder as base URL.
     */
    private void bindTip(final RecyclerView.ViewHolder vh, int index) {
        try {
            final ScreenState screenState = this.tips[index];

            final TipHolder tipHolder = (TipHolder) vh;

            // Only the first tip has its top margin set equal to its bottom margin; other indices
            // keep the margins from the layout.
            if (index == 0) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipHolder.container
                        .getLayoutParams();
                params.setMargins(params.leftMargin, params.bottomMargin,
                        params.rightMargin, params.bottomMargin);
            }

            // Reacts only to ACTION_UP: it logs the tip's description and name, then asks the
            // activity, which must be a BaseActivity, to open the content named by
            // screenState.name. Returning true consumes every touch event, so the button's own
            // onTouchEvent is not called.
            View.OnTouchListener touchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            EventLogger.getInstance().logEvent(
                                    TrackingConstants.EventType.Interaction,
                                    TrackingConstants.TrackingAction.Select,
                                    TrackingConstants.TrackingTarget.Content,
                                    TrackingConstants.EventLabel.PracticalTip,
                                    "'\"filepath\":\"" + screenState.description
                                            + "\",\"targetpath\":\""
                                            + screenState.name + "\"'");

                            ((BaseActivity) activity).openContentView("", screenState.name);
                            
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    return true;
                }
            };

            tipHolder.detailsButton.setOnTouchListener(touchListener);

            WebViewClient myWebViewClient = new WebViewClient() {

                // After WebViewHelper has processed the loaded page, the tip container's alpha is
                // animated to 1 over 500 ms.
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        super.onPageFinished(view, url);
                        WebViewHelper.onPageLoaded(view);
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tipHolder.container,
                                "alpha", 1.0F);
                        fadeIn.setDuration(500);
                        fadeIn.start();
                        fadeIn.setupEndValues();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            };

            // The client is set before loading so that onPageFinished, and with it the fade-in,
            // runs for this page.
            tipHolder.webView.setWebViewClient(myWebViewClient);

             tipHolder.webView.loadDataWithBaseURL(screenState.subcategory, screenState.thumbnail, "text/html", "UTF-8", null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (this.tips != null) {
            if (GTKApp.isTablet() && twoColumns) {
                // Rounded up: with 5 tips this gives 3 rows.
                return (this.tips.length + 1) / 2;
            }

            return this.tips.length;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
            final int position) {
        try {
            if (GTKApp.isTablet() && twoColumns) {
                try {
                    if (this.tips != null) {
                        // Row r shows tips 2r and 2r+1, e.g. with 5 tips row 0 gets tips 0 and 1
                        // and row 2 gets tip 4 only.
                        int index = position * 2;
                        int secondIndex = index + 1;

                        final PracticalRowHolder rowHolder = (PracticalRowHolder) holder;

                        // A slot with no tip is hidden with GONE, and a bound slot is set VISIBLE
                        // again because a recycled row may have hidden it earlier; e.g. with 5
                        // tips, row 2 hides its right slot.
                        if (index < this.tips.length) {
                            bindTip(rowHolder.leftTip, index);
                            rowHolder.leftTip.container.setVisibility(View.VISIBLE);
                        } else {
                            rowHolder.leftTip.container.setVisibility(View.GONE);
                        }

                        if (secondIndex < this.tips.length) {
                            bindTip(rowHolder.rightTip, secondIndex);

                            rowHolder.rightTip.container.setVisibility(View.VISIBLE);
                        } else {
                            rowHolder.rightTip.container.setVisibility(View.GONE);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The row path returns here; only single-column binding passes the raw position to
                // bindTip.
                return;
            } else {
                bindTip(holder, position);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ViewHolder")
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
            final int viewType) {
        try {
            LayoutInflater inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row inflates two separate tip layouts and hands them to PracticalRowHolder,
            // which places them in the row; each column gets half the display width, e.g. 1280 px
            // gives 640 px per tip.
            if (GTKApp.isTablet() && twoColumns) {
                final View rowTips = inflater.inflate(
                        R.layout.practical_tips_row, parent, false);
                final TipHolder leftTip = new TipHolder(inflater.inflate(
                        R.layout.practical_tips_item, parent, false));
                leftTip.detailsButton.setEnabled(true);

                final TipHolder rightTip = new TipHolder(inflater.inflate(
                        R.layout.practical_tips_item, parent, false));
                rightTip.detailsButton.setEnabled(true);

                int widthCol = this.activity.getResources()
                        .getDisplayMetrics().widthPixels / 2;
                return new PracticalRowHolder(
                        rowTips, leftTip, rightTip, widthCol);
            } else {
                final View rowTips = inflater.inflate(
                        R.layout.practical_tips_item, parent, false);
                rowTips.setFocusable(false);
                final TipHolder result = new TipHolder(rowTips);
                result.detailsButton.setEnabled(true);

                return result;
            }
        } catch (Throwable t) {
            // Failures yield a holder around a plain TextView whose tip fields are null, so a
            // later bindTip on it stops in its catch block.
            t.printStackTrace();
            return new TipHolder(new TextView(parent.getContext()));
        }
    }

    /**
     * Row holder for the two-column layout; it keeps both TipHolders so onBindViewHolder can bind
     * each side.
     */
    public static final class PracticalRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public TipHolder leftTip;
        public TipHolder rightTip;

        public PracticalRowHolder(final View itemView, TipHolder l, TipHolder r,
                int width) {
            super(itemView);
            try {
                this.leftTip = l;
                this.rightTip = r;

                // Sets each tip's root width to the column width, then adds the left tip's
                // container and the right tip's root view to the practicalRow layout; a failure is
                // printed and leaves the following steps undone.
                this.rowLayout = (LinearLayout) itemView
                        .findViewById(R.id.practicalRow);
                this.leftTip.rootView.getLayoutParams().width = width;
                this.rightTip.rootView.getLayoutParams().width = width;

                this.rowLayout.addView(this.leftTip.container);
                this.rowLayout.addView(this.rightTip.rootView);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Looks up one tip's views by id; a view without these ids leaves the matching fields null.
     */
    public static final class TipHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public RelativeLayout container;
        public Button detailsButton;
        public WebView webView;

        public TipHolder(final View itemView) {
            super(itemView);
            try {
                this.rootView = itemView;
                this.webView = (WebView) itemView
                        .findViewById(R.id.tipWebView);

                this.container = (RelativeLayout) itemView
                        .findViewById(R.id.tipsContainer);
                this.detailsButton = (Button) itemView
                        .findViewById(R.id.tipsDetailsBtn);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public PracticalTipsAdapter(final AppCompatActivity act,
            final ScreenState[] tips) {
        this.tips = tips;
        this.activity = act;

        // Decided once, from whether details_frag holds a fragment at construction time; on phones
        // twoColumns stays false.
        if (GTKApp.isTablet()) {
            this.twoColumns = this.activity.getSupportFragmentManager()
                    .findFragmentById(R.id.details_frag) == null;
        }
    }
}
