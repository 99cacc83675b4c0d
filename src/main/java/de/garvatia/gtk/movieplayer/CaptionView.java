/*
 * Shows a tappable alert box as an overlay on the video player screen. setAnchorView inflates the
 * alert layout into this frame and binds it, setText stores the content title and shows it, and
 * setTarget stores the content path. Tapping the box opens a content screen (ContentAreaActivity
 * on tablets, ContentViewActivity otherwise) with that title and path, marks the player activity
 * inactive and logs a tracking event. Call setAnchorView before setText, because setText only
 * updates a text view that has already been bound.
 */
package de.garvatia.gtk.movieplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.util.Formatter;
import java.util.Locale;

public final class CaptionView extends FrameLayout {

	private Context context;
	private View alertView;
	
	private LinearLayout alertLayout;
	private TextView alertText;
	
	
	StringBuilder formatBuilder;
	Formatter formatter;
	private String contentTitle;
	private String targetPath;

	public CaptionView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The flag is ignored; this simply delegates to the one-argument constructor.
	 */
	public CaptionView(Context context, byte flag) {
		this(context);
	}
	
	private void bindViews(View root) {
		Activity act = (Activity)context;
		// Box width is the shorter display side divided by 1.1, e.g. a 1080x1920 display gives
		// 1080 / 1.1 = 981 pixels, so the box fits in either orientation.
		final int videoAlertWidth = (int) (Math.min(act.getWindowManager().getDefaultDisplay().getWidth(), act.getWindowManager().getDefaultDisplay().getHeight()) / 1.1);

		alertLayout = (LinearLayout) root.findViewById(R.id.layout_video_alert);
		if (alertLayout != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoAlertWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			alertLayout.setLayoutParams(lp);

			alertLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View vi) {
					try {
						Log.v("VideoControllerView", "Click on video alert linear layout");
						// Throws ClassCastException unless the hosting context is a
						// VideoPlayerActivity; the catch below then only prints it and nothing is
						// opened.
						VideoPlayerActivity vp = (VideoPlayerActivity) context;
						
						Intent intent;
						if(GTKApp.isTablet()){
							intent = new Intent(vi.getContext(), ContentAreaActivity.class);
						}else{
							intent = new Intent(vi.getContext(), ContentViewActivity.class);
						}
						intent.putExtra("CONTENT_TITLE", contentTitle);
						intent.putExtra("CONTENT_FILE", targetPath);
						// deactivate VideoPlayerActivity
						vp.active = false;
						vp.startActivity(intent);

						EventLogger tracker = EventLogger.getInstance();
						// The label is a quoted JSON-like fragment built from the selected car's
						// contentId, the player's current file and the target path.
						tracker.logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.PLAYER, TrackingConstants.EventLabel.ALERT_LINK, "'\"packageid\":\""
								+ ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId + "\",\"vidfile\":\"" + vp.fileName + "\",\"targetpath\":\"" + targetPath + "\"'");

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
		alertText = (TextView) root.findViewById(R.id.alert_text);
		
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
	}
	
	@Override
	public void onFinishInflate() {
		// alertView is only set by setAnchorView, so a view inflated straight from XML is not
		// bound here.
		if (alertView != null) {
			bindViews(alertView);
		}
		super.onFinishInflate();
	}
	
	public void setAnchorView(ViewGroup view) {
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		
		// Clears any earlier alert so that repeated calls replace the box instead of stacking
		// copies.
		removeAllViews();
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so it can be added next with explicit match-parent
		// parameters.
		alertView = inflate.inflate(R.layout.video_alert, this, false);
		bindViews(alertView);
		addView(alertView, frameParams);
	}
	
	public void setTarget(String target) {
		this.targetPath = target;
	}
	
	/**
	 * The title is always stored for the click intent, but the visible text changes only once
	 * bindViews has found alertText.
	 */
	public void setText(String text) {
		contentTitle = text;
		if (alertText != null) {
			alertText.setText(text);
		}
	}
	
}
