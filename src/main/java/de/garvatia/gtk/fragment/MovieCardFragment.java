/*
 * Shows one downloadable movie as a card configured from the fragment arguments, and opens the
 * video player with the selected car's manifest name and the movie when an available card is
 * tapped, logging a tracking event. When a download-manager video id is passed and the selected
 * car's content package is not yet complete, the card starts as not available and a broadcast
 * receiver keyed on the content id updates the download progress, then switches the card to
 * available on "movieReady". The receiver field is shared by onCreateView, the receiver itself and
 * onDestroy, which unregisters it.
 */
package de.garvatia.gtk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

public final class MovieCardFragment extends CardFragment {
	private GTKCardView        card;
	private MovieItem          movie;
	private BroadcastReceiver  downloadReceiver;

	/**
	 * Resolved once, when the fragment is constructed; its manifest name and content id feed the
	 * player intent, the tracking label and the download broadcast action.
	 */
	private ContentStore       appData = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();

	@Override public final void onClick(final View view) {
		try {
			// Taps on a card still marked NOT_AVAILABLE, which is the case while its download
			// runs, are ignored.
			if (card.getAvailability() == GTKCardView.Availability.AVAILABLE) {
				Intent startVideoPlayerIntent = new Intent(view.getContext(), VideoPlayerActivity.class);
				startVideoPlayerIntent.putExtra("package", appData.getManifestName());
				startVideoPlayerIntent.putExtra("pgMovieClip", this.movie);
				// The tracking label that follows keeps only the last path segment of the movie
				// file; for example, a file string ending in "/clips/intro.mp4" is logged as
				// vidfile "intro.mp4".
				startActivity(startVideoPlayerIntent);

				// Log event
				EventLogger.getInstance().logEvent(TrackingConstants.EventType.VIDEO, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.VIDEO_CARD, TrackingConstants.EventLabel.VIDEO_FILE,
						"'\"packageid\":\"" + appData.getManifestName() + "\",\"vidfile\":\"" + movie.file.toString().substring(movie.file.toString().lastIndexOf("/") + 1) + "\"'");
			}
		} catch (Throwable err) {
			// Any failure while launching or logging is only printed, so a tap never propagates an
			// exception.
			err.printStackTrace();
		}
	}

	@Nullable
	@Override public final View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final Bundle savedInstanceState) {
		try {
			// inflate the view
			View view = inflater.inflate(R.layout.video_swipe_view_fragment_layout, container, false);

			// setup card view
			card = (GTKCardView) view.findViewById(R.id.card);
			// The whole root view takes clicks, not just the card widget.
			view.setOnClickListener(this);
			if (getArguments().containsKey("title-bundle-key")) card.setCaption(getArguments().getString("title-bundle-key"));

			if (getArguments().containsKey("thumb-path-bundle-key")) {
				// The bitmap is decoded on the calling thread and only the background assignment
				// is posted; with no host activity the thumbnail is skipped.
				final Bitmap thumb = BitmapFactory.decodeFile(getArguments().getString("thumb-path-bundle-key"));

				// run on ui task (deferred screen rendering)
				Activity uiParent = getActivity();
				if (uiParent != null) {
					uiParent.runOnUiThread(new Runnable() {
						@Override public void run() {
							try {
								card.setBackground(thumb);
							} catch (Throwable err) {
								err.printStackTrace();
							}
						}
					});
				}
			}

			if (getArguments().containsKey("movie-object-bundle-key")) {
				// onClick reads this movie, so taps need this argument to be present.
				movie = (MovieItem) getArguments().getSerializable("movie-object-bundle-key");

				if (getArguments().containsKey("dm-manager-video-id-bundle-key")) {
					// The package is looked up by the selected car's content id; the video id
					// argument only decides whether this check runs. If no package is found, the
					// card keeps whatever availability the layout gives it.
					DownloadPackage package_ = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(appData.contentId);
					if (package_ != null) {
						if (!package_.isCompleted()) {
							card.setAvailability(GTKCardView.Availability.NOT_AVAILABLE);

							// change title
							if (getArguments().containsKey("downloading-title-bundle-key"))
								card.setCaption(getArguments().getString("downloading-title-bundle-key"));

							// register download receiver
							// un-register any older receivers
							if (downloadReceiver != null) {
								try {
									getActivity().unregisterReceiver(downloadReceiver);
								} catch (Throwable err) {
									// no op
								}
							}

							// For a content id "abc" the action is "DOWNLOAD_INFO_abc", which must
							// match what the downloader broadcasts.
							IntentFilter downloadFilter = new IntentFilter("DOWNLOAD_INFO_" + appData.contentId);
							downloadReceiver = new BroadcastReceiver() {
								@Override public void onReceive(Context context, Intent intent) {
									try {

										if (intent.getStringExtra("dlType").equals((DownloadHelper.DownloadType.MovieFile.toString()))) {

											switch (intent.getStringExtra("infoType")) {
											case "progress":

												final float progress = intent.getFloatExtra("dlProgress", -1F);

												// The cast truncates, so 42.9 is shown as 42; a
												// missing extra gives -1.
												card.setLoadingProgress((int) progress);

												break;

											case "movieReady":

												try {
													if (getArguments().containsKey("title-bundle-key")) card.setCaption(getArguments().getString("title-bundle-key"));
													card.setAvailability(GTKCardView.Availability.AVAILABLE);
													// Stops listening once the movie is ready; the field
													// stays set, so onDestroy tries again and logs the
													// resulting exception.
													getActivity().unregisterReceiver(downloadReceiver);
												} catch (IllegalArgumentException ex) {
													Log.d("Exception", ex.getLocalizedMessage());
												}

												break;

											default:
												// do nothing
											}
										}
									} catch (Throwable err) {
										err.printStackTrace();
									}
								}
							};
							getActivity().registerReceiver(downloadReceiver, downloadFilter);
						} else {
							try {
								// A completed package makes the card playable immediately, with
								// its normal title.
								card.setAvailability(GTKCardView.Availability.AVAILABLE);
								if (getArguments().containsKey("title-bundle-key")) card.setCaption(getArguments().getString("title-bundle-key"));
							} catch (Throwable err) {
								err.printStackTrace();
							}
						}
					}
				}
			}

			// return view
			return view;
		} catch (Throwable err) {
			// On any failure during view creation, a garbage collection is requested and a plain
			// text view with the localized error is returned instead; if even that fails, the raw
			// exception message is shown.
			System.gc();
			err.printStackTrace();

			try {
				Context context = getContext();
				TextView errorText = new TextView(context);
				errorText.setText(context.getText(R.string.techErrorOnViewCreate));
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

		// release resources
		if (this.downloadReceiver != null) {
			try {
				// Exceptions from unregistering are logged, not rethrown.
				getActivity().unregisterReceiver(downloadReceiver);
			} catch (Exception ex) {
				Log.d("Exception", ex.getLocalizedMessage());
			}
		}
	}
}
