/*
 * Shows a card for an online stream whose look follows the network state; tapping it opens the
 * streaming activity with the stream URL from the arguments. A connectivity receiver, registered
 * in onCreate and unregistered in onDestroy, switches between the available and unavailable looks.
 * Both of these write to the widgets held in ViewHolder, which onCreateView fills and where the
 * starting look is chosen from the app's current network status.
 */
package de.garvatia.gtk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.R;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.VideoStreamingActivity;

public final class StreamingCardFragment extends CardFragment {
	private String            streamUrl;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Created with the fragment, but its widget fields stay null until onCreateView runs, so the
	 * two state methods depend on that call first.
	 */
	private ViewHolder views = new ViewHolder();
	
	private static final class ViewHolder {
		View     root;
		TextView titleView;
		TextView durationView;
		ImageView availabilityIcon;
		ImageView thumbView;
	}
	
	/**
	 * Greys the text, replaces the duration with the offline string, shows the thumbnail
	 * desaturated at alpha 50 of 255, about 20 percent, and makes the card unclickable.
	 */
	private void showUnavailableState() {
		views.titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));
		views.durationView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));
		views.durationView.setText(com.porsche.cn.goodtoknow.R.string.offline);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns the thumbnail grayscale.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		views.thumbView.setColorFilter(filter);
		views.thumbView.setImageAlpha(50);
		views.availabilityIcon.setImageResource(com.porsche.cn.goodtoknow.R.drawable.content_unavailable);
		views.availabilityIcon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.switch_thumb_disabled_material_dark, null));

		// With the root unclickable, onClick is not reached while offline.
		views.root.setClickable(false);
	}
	
	/**
	 * Undoes every change of showUnavailableState, reading the duration text again from the
	 * arguments.
	 */
	private void showAvailableState() {
		views.titleView.setTextColor(ResourcesCompat.getColor(getResources(), com.porsche.cn.goodtoknow.R.color.white, null));
		views.durationView.setTextColor(ResourcesCompat.getColor(getResources(), com.porsche.cn.goodtoknow.R.color.white, null));
		views.durationView.setText(getArguments().getString("duration-bundle-key"));
		views.thumbView.setColorFilter(null);
		views.thumbView.setImageAlpha(255);
		views.availabilityIcon.setImageResource(com.porsche.cn.goodtoknow.R.drawable.ic_play_circle);
		views.availabilityIcon.setColorFilter(ResourcesCompat.getColor(getResources(), com.porsche.cn.goodtoknow.R.color.white, null));

		views.root.setClickable(true);
	}

	/**
	 * There is no availability check here; offline taps are blocked only by the root's clickable
	 * flag.
	 */
	@Override public final void onClick(final View view) {
		try {
			Intent startVideoStreamingIntent = new Intent(getActivity(), VideoStreamingActivity.class);
			startVideoStreamingIntent.putExtra("VIDEO_STREAMING_URL", streamUrl);
			getActivity().startActivity(startVideoStreamingIntent);
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	@Override public final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				try {
					// The receiver ignores the intent's contents and asks the app for the current
					// state. If it runs before onCreateView has filled the holder, the null
					// widgets throw and the error is only printed.
					if (((GTKApp) AppApplication.getAppContext()).isNetworkConnected()) {
						showAvailableState();
					} else {
						showUnavailableState();
					}
				} catch (Throwable err) {
					err.printStackTrace();
				}
			}
		};
		// Registered on the host activity, so it receives broadcasts from onCreate until
		// onDestroy.
		getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
	}

	@Nullable
	@Override public final View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final Bundle savedInstanceState) {
		try {
			// inflate the view
			views.root = inflater.inflate(com.porsche.cn.goodtoknow.R.layout.streaming_swipe_view_fragment_layout, container, false);

			// setup card fragment widgets
			views.root.setOnClickListener(this);
			views.titleView = (TextView) views.root.findViewById(com.porsche.cn.goodtoknow.R.id.title_view);
			views.durationView = (TextView) views.root.findViewById(com.porsche.cn.goodtoknow.R.id.duration_view);
			views.availabilityIcon = (ImageView) views.root.findViewById(com.porsche.cn.goodtoknow.R.id.availability);
			views.thumbView = (ImageView) views.root.findViewById(com.porsche.cn.goodtoknow.R.id.thumb_image_view);
			views.titleView.setText(getArguments().getString("title-bundle-key"));
			views.durationView.setText(getArguments().getString("duration-bundle-key"));
			// An unreadable path makes decodeFile return null, which leaves the thumbnail empty.
			final Bitmap thumb = BitmapFactory.decodeFile(getArguments().getString("thumb-path-bundle-key"));
			this.streamUrl = getArguments().getString("stream-url-bundle-key");

			views.thumbView.setImageBitmap(thumb);

			// Sets the starting look, since the receiver only reacts to later changes.
			if (((GTKApp) AppApplication.getAppContext()).isNetworkConnected()) {
				showAvailableState();
			} else {
				showUnavailableState();
			}

			// return view
			return views.root;
		} catch (Throwable err) {
			// Same fallback as in the movie card: request collection, then show a localized or raw
			// error text.
			System.gc();
			err.printStackTrace();

			try {
				Context context = getContext();
				TextView errorText = new TextView(context);
				errorText.setText(context.getText(com.porsche.cn.goodtoknow.R.string.techErrorOnViewCreate));
				return errorText;
			} catch (Throwable grave) {
				grave.printStackTrace();
				TextView errorText = new TextView(getContext());
				errorText.setText(err.getMessage());
				return errorText;
			}
		}
	}

	@Override public final void onDestroy() {
		super.onDestroy();
		try {
			// Any failure to unregister is logged and swallowed.
			getActivity().unregisterReceiver(connectivityReceiver);
		} catch (Exception ex) {
			Log.d("Exception", ex.getLocalizedMessage());
		}
	}
}
