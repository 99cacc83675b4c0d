/*
 * Card view that inflates one layout holding two parallel layers of child views, a general layer
 * and a loading layer, and writes every caption, duration, info and percentage text into both so
 * they always match. Availability decides whether the loading overlay shows, and
 * setLoadingProgress slides that overlay sideways in proportion to the card's width.
 * setDownloadReceiver registers a broadcast receiver for one item's download; each broadcast
 * recomputes progress and moves the overlay. At 100 percent the receiver notifies the finished
 * listener and unregisters itself. Otherwise the receiver stays registered until
 * unregisterDownloadReceiver runs or a progress for a different item name arrives.
 */
package de.garvatia.gtk.gui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.MyContentFragment;
import de.garvatia.gtk.model.DownloadProgress;

public class GTKCardView extends CardView {

    /**
     * Both holders are filled by bindViews from the same inflated layout; every setter below
     * updates the pair together, and getCaption relies on that.
     */
    private CardLayoutHolder generalHolder = new CardLayoutHolder();
    private CardLayoutHolder loadingHolder = new CardLayoutHolder();

    private Availability availability = Availability.AVAILABLE;
    private ImageView backgroundImage;
    /**
     * The string "null" is only a starting value, so the first setDownloadReceiver call for any
     * other item name counts as a change of item.
     */
    private String uniqueId = "null";

    /**
     * Kept so the download receiver can be registered and unregistered on the same context.
     */
    private Context context;

    private DownloadFinishedListener downloadFinishedListener;

    private BroadcastReceiver downloadReceiver;

    /**
     * Attaches the inflated layout to this card and looks up each child of both layers; any
     * failure is only printed, so later setters may find fields unset.
     */
    private void bindViews(LayoutInflater inflater){
        try {
            inflater.inflate(R.layout.card_view_layout, this, true);
            backgroundImage = (ImageView) findViewById(R.id.card_background);

            loadingHolder.overlayLayout = (RelativeLayout) findViewById(R.id.loading_overlay_layout);
            loadingHolder.duration = (TextView) findViewById(R.id.loading_duration);
            loadingHolder.infoLayout = (LinearLayout) findViewById(R.id.loading_info_layout);
            loadingHolder.captionLayout = (RelativeLayout) findViewById(R.id.loading_caption_layout);
            loadingHolder.caption = (TextView) findViewById(R.id.loading_caption);
            loadingHolder.overlayText = (TextView) findViewById(R.id.loading_overlay_textview);
            loadingHolder.additionalInfoLayout = (RelativeLayout) findViewById(R.id.loading_additional_info_layout);
            loadingHolder.additionalInfoText = (TextView) findViewById(R.id.loading_additional_info_text);

            generalHolder.overlayLayout = (RelativeLayout) findViewById(R.id.general_layout);
            generalHolder.duration = (TextView) findViewById(R.id.general_duration);
            generalHolder.infoLayout = (LinearLayout) findViewById(R.id.general_info_layout);
            generalHolder.captionLayout = (RelativeLayout) findViewById(R.id.general_caption_layout);
            generalHolder.caption = (TextView) findViewById(R.id.general_caption);
            generalHolder.overlayText = (TextView) findViewById(R.id.general_overlay_textview);
            generalHolder.additionalInfoLayout =  (RelativeLayout) findViewById(R.id.general_additional_info_layout);
                generalHolder.additionalInfoText = (TextView) findViewById(R.id.general_additional_info_text);
        }
        catch (Throwable t){t.printStackTrace();}
    }

    /**
     *Unregisters the downloadReceiver
     */
    public final void unregisterDownloadReceiver(){
        // On Android, unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered with that context; that is logged and the field is then left unchanged.
        try{
            if(downloadReceiver != null) {
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
        }
        catch (IllegalArgumentException e){
            Log.d("Exception", e.getLocalizedMessage());
        }
    }

    public GTKCardView(Context context){
        super(context);
        this.context = context;
        try{
            LayoutInflater inflater = LayoutInflater.from(context);
            bindViews(inflater);
        }
        catch (Throwable t){t.printStackTrace();}
    }

    public GTKCardView(Context context, @Nullable AttributeSet attributeSet){
        super(context, attributeSet);
        this.context = context;

        try{
            LayoutInflater inflater = LayoutInflater.from(context);
            bindViews(inflater);

            // Reads the custom attributes declared for this view; both layers must already be
            // bound, because every setter called below writes into them.
            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    attributeSet,
                    R.styleable.GTKCardView,
                    0, 0);

            try {
                setCaption(styledAttributes.getString(R.styleable.GTKCardView_cardCaption));
                setBackground(styledAttributes.getDrawable(R.styleable.GTKCardView_cardBackground));
                setAdditionalInfoVisible(styledAttributes.getBoolean(R.styleable.GTKCardView_cardShowInfo,false));

                boolean hideCaption = styledAttributes.getBoolean(R.styleable.GTKCardView_cardHideCaption, false);
                if (hideCaption){
                    // Hiding the caption has no setter of its own, so it is applied to both
                    // caption layouts directly here.
                    generalHolder.captionLayout.setVisibility(GONE);
                    loadingHolder.captionLayout.setVisibility(GONE);
                }

                boolean durationVisible = styledAttributes.getBoolean(R.styleable.GTKCardView_cardShowDuration, false);
                setDurationVisible(durationVisible);
            }
            catch (Throwable t){t.printStackTrace();}
            finally {
                // The typed array is recycled even when a setter above throws.
                styledAttributes.recycle();
            }
        }
        catch (Throwable t){t.printStackTrace();}

    }

    public final void setDurationVisible(boolean visible){
        // Only a true value acts; false leaves the current visibility of both duration views
        // unchanged.
        if (visible){
            generalHolder.duration.setVisibility(VISIBLE);
            loadingHolder.duration.setVisibility(VISIBLE);
        }
    }

    public final void setAdditionalInfoVisible(boolean visible){
        int visible_param = VISIBLE;
        if (!visible)
            visible_param = GONE;

        loadingHolder.additionalInfoLayout.setVisibility(visible_param);
        generalHolder.additionalInfoLayout.setVisibility(visible_param);
    }
    public Availability getAvailability() {
        return availability;
    }

    /**
     *
     * @return Caption String from Loading or General View
     */
    public String getCaption(){
        // The texts are compared as CharSequences; setCaption always sets both, so a mismatch
        // means a layer's caption was changed some other way.
        if (generalHolder.caption.getText().equals(loadingHolder.caption.getText()))
            return String.valueOf(generalHolder.caption.getText());
        else throw new RuntimeException("Loading Holder caption does not match the General Holder caption");
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setAvailability(Availability availability) {
        // Only the loading overlay layout is toggled; the general holder's overlay text follows
        // the loading one in every state.
        switch (availability){
            // AVAILABLE hides the loading overlay and both percentage texts, NOT_AVAILABLE shows
            // the overlay without a percentage, and LOADING shows the overlay and both
            // percentages.
            case AVAILABLE:
                loadingHolder.overlayLayout.setVisibility(INVISIBLE);
                loadingHolder.overlayText.setVisibility(INVISIBLE);
                generalHolder.overlayText.setVisibility(INVISIBLE);
                break;
            case NOT_AVAILABLE:
                loadingHolder.overlayLayout.setVisibility(VISIBLE);
                loadingHolder.overlayText.setVisibility(INVISIBLE);
                generalHolder.overlayText.setVisibility(INVISIBLE);
                break;
            case LOADING:
                loadingHolder.overlayLayout.setVisibility(VISIBLE);
                loadingHolder.overlayText.setVisibility(VISIBLE);
                generalHolder.overlayText.setVisibility(VISIBLE);
                break;
        }
        this.availability = availability;
    }

    public void setBackground(Bitmap bitmap){
        backgroundImage.setImageBitmap(bitmap);
    }

    @Override
    public void setBackground(Drawable drawable){
        backgroundImage.setImageDrawable(drawable);
    }

    public void setCaption(String caption){
        loadingHolder.caption.setText(caption);
        generalHolder.caption.setText(caption);
    }

    /**
     *Set Listener to call when Download finished.
     */
    public void setDownloadFinishedListener (DownloadFinishedListener downloadFinishedListener) {
        this.downloadFinishedListener = downloadFinishedListener;
    }

    /**
     *Set a DownloadReceiver in the CardView, to display the current download progress.
     */
    public void setDownloadReceiver(final DownloadProgress progress){
        // A different item name drops the receiver of the previous item first, so one card never
        // listens to two downloads.
        if(!progress.item.name.equals(uniqueId)) {
            unregisterDownloadReceiver();
            uniqueId = progress.item.name;
        }
        // Repeated calls for the same item keep the existing receiver instead of registering a
        // second one.
        if(downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    try {
                        // The progress object captured here is updated in place on each broadcast
                        // before its overall percent is read.
                        MyContentFragment.computeProgress(progress);
                        setLoadingProgress(progress.getOverallPercent());

                        // At 100 percent the listener is called before unregistering, and the
                        // field is cleared even if either step throws, so a later
                        // setDownloadReceiver call can register a fresh receiver.
                        if (progress.getOverallPercent() == 100) {
                            try {
                                if (downloadFinishedListener != null)
                                    downloadFinishedListener.onDownloadFinished(GTKCardView.this);

                                context.unregisterReceiver(downloadReceiver);
                            } catch (Exception e) {
                                Log.d("Exception", e.getLocalizedMessage());
                            }
                            downloadReceiver = null;
                        }

                        //Change Info message when downloading
                        if (progress.isDownloading() && getTag() == null) {
                            setInfo(context.getResources().getString(R.string.downloadingVideo));
                            setTag(R.string.downloadingVideo);
                            return;
                        }
                        if (progress.isUnzipping()) {
                            setInfo(context.getResources().getString(R.string.unzippingContext));
                        }
                    }
                    catch (Throwable t){t.printStackTrace();}
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // The action carries the item name, so only broadcasts for this item reach the
            // receiver.
            intentFilter.addAction("DOWNLOAD_INFO_" + progress.item.name);
            context.registerReceiver(downloadReceiver, intentFilter);
        }
    }

    /**
     * Example: 125 seconds gives "2 : 05"; seconds are zero padded.
     */
    public void setDuration(int seconds){
        // Minutes are not folded into hours: 3725 seconds gives "62 : 05".
        int minutes = seconds/60;
        String seconds_displayed = (seconds%60 < 10 ? "0" : "") + seconds%60;

        generalHolder.duration.setText(minutes + " : " + seconds_displayed);
        loadingHolder.duration.setText(minutes+ " : " + seconds_displayed);
    }


    public void setDuration(String durationString){
        generalHolder.duration.setText(durationString);
        loadingHolder.duration.setText(durationString);
    }

    public void setInfo(String info)
    {
        loadingHolder.additionalInfoText.setText(info);
        generalHolder.additionalInfoText.setText(info);
    }

    public void setLoadingProgress(int percentage){
        // Values out of range are only logged; they are still applied, so 120 moves the overlay
        // further than the card's width.
        if(percentage < 0 || percentage > 100){
            Log.w(getClass().getName(), "Percentage is below 0 or above 100: " + percentage);
        }

        // getWidth is 0 before layout, so until then every percentage gives a translation of 0.
        float overlayWidth = getWidth();
        // Example: a width of 400 and 25 percent give 400/100*25 = 100 pixels.
        float translation = (overlayWidth/100) * percentage;

        loadingHolder.overlayLayout.setTranslationX(translation);
        // The info layout and the percentage text are shifted back by the same amount, so they
        // stay in place while their parent overlay slides.
        loadingHolder.infoLayout.setTranslationX(translation*-1);

        loadingHolder.overlayText.setTranslationX(translation*-1);
        loadingHolder.overlayText.setText(percentage+"%");
        generalHolder.overlayText.setText(percentage+"%");

        // Reaching 100 hides the overlay through the AVAILABLE case of setAvailability.
        if (percentage == 100) setAvailability(Availability.AVAILABLE);
    }

    public void setUniqueId(String uniqueId){
        this.uniqueId = uniqueId;

    }

    public enum Availability{
        AVAILABLE,
        NOT_AVAILABLE,
        LOADING
    }

    public interface DownloadFinishedListener
    {
        void onDownloadFinished(GTKCardView gtkCardView);
    }

    /**
     * One instance per layer, holding that layer's child views.
     */
    private final class CardLayoutHolder {

        RelativeLayout overlayLayout;
        TextView duration;
        LinearLayout infoLayout;
        RelativeLayout captionLayout;
        TextView caption;
        TextView overlayText;

        RelativeLayout additionalInfoLayout;
        TextView additionalInfoText;
    }
}
