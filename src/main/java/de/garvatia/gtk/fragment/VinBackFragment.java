/*
 * Back side of the car card, where the user enters, clears or looks up a VIN for the picture
 * service. Saving upper-cases, normalizes and validates the VIN against the package's pattern. It
 * then either stores the VIN directly when its picture folder already exists, or starts a
 * PicUrlTask that reports back through onUrlsReady. Clearing removes the stored VIN and broadcasts
 * the delete action FrontFragment listens for. Clearing, storing a known VIN and a finished
 * request each send the FLIP_CARD broadcast that turns the card back to the front.
 */
package de.garvatia.gtk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.PicUrlTask;
import de.garvatia.gtk.data.ResultListener;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;

public final class VinBackFragment extends Fragment implements ResultListener {

	private View rootView;
	/**
	 * Built on the first flip and reused for every later one.
	 */
	private Intent flipIntent;
	private ViewHolder views = new ViewHolder();
	/**
	 * Package of the selected car, set in onCreateView and read by the click handlers.
	 */
	DownloadPackage vehicle;

	private static final class ViewHolder implements Serializable {
		ImageView ivSettings;
		EditText vinInput;
		TextView vinInvalid;
		TextView vinFind;
		TextView vinSave;
		ProgressBar progressBar;
		View progressOverlay;
	}

	private void sendFlipCard() {
		if (flipIntent == null) {
			flipIntent = new Intent();
			flipIntent.setAction("FLIP_CARD");
			flipIntent.putExtra("FLIP_CARD_NEW_FRAGMENT", "NEW_FRAGMENT_FRONT");
			flipIntent.putExtra("FLIP_CARD_SPIN_LEFT", true);
		}
		AppApplication.getAppContext().sendBroadcast(flipIntent);
	}

	/**
	 * Whatever the result, the progress bar is hidden, the settings icon is enabled again and the
	 * card flips to the front; a first element equal to ERROR, ignoring case, also shows a toast.
	 */
	@Override
	public final void onUrlsReady(String[] result) {
		views.progressBar.setVisibility(View.GONE);
		views.ivSettings.setClickable(true);
		sendFlipCard();

		if (result != null && result.length > 0) {
			if (result[0].equalsIgnoreCase("ERROR")) {
				//show error
				try {
					Toast.makeText(this.getContext(), R.string.techErrorOnPicServiceJsonFetch, Toast.LENGTH_LONG).show();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		}

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			EventLogger eventLogger;
			rootView = inflater.inflate(R.layout.fragment_back, container, false);

			views.ivSettings = (ImageView) rootView.findViewById(R.id.ic_vin_settings);
			views.vinInput = (EditText) rootView.findViewById(R.id.vin_input);
			views.vinInvalid = (TextView) rootView.findViewById(R.id.vin_invalid);
			views.vinFind = (TextView) rootView.findViewById(R.id.vin_find);
			views.vinSave = (TextView) rootView.findViewById(R.id.vin_save);
			views.progressBar = (ProgressBar) rootView.findViewById(R.id.pictureServiceProgressBar);
			views.progressOverlay = rootView.findViewById(R.id.progressOverlayView);

			ContentStore contentStore = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
			// A missing selected car or package throws here, and the catch returns the error
			// TextView.
			this.vehicle = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(contentStore.contentId);

			// VIN is stored with the vehicle name
			String lastVin = PreferenceStore.getInstance().getUserFin(vehicle.name);
			// With no stored VIN the field is empty.
			views.vinInput.setText(lastVin);

			views.ivSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						sendFlipCard();
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			});
			eventLogger = EventLogger.getInstance();


			// opens the latest html page of the "dm" folder
			views.vinFind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Files ending in html are sorted by name and the last one is opened: for
						// a.html and b.html, b.html is chosen. With no dm folder, list returns
						// null and the sort throws, which the catch below absorbs.
						final File sourceDir = new File(contentStore.rootPath, "dm");
						String[] list = sourceDir.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								return filename.endsWith("html");
							}
						});
						Arrays.sort(list);
						Intent intentContentActivity;
						// Tablets get ContentAreaActivity and phones ContentViewActivity, both
						// with the path dm/ plus the file name.
						if(GTKApp.isTablet()) {
							intentContentActivity = new Intent(v.getContext(), ContentAreaActivity.class);
						}else{
							intentContentActivity = new Intent(v.getContext(), ContentViewActivity.class);
						}
						intentContentActivity.putExtra("CONTENT_FILE","dm" + File.separator + list[list.length - 1]);
						getActivity().startActivity(intentContentActivity);
						eventLogger.logEvent(TrackingConstants.EventType.USE, TrackingConstants.TrackingAction.UsePictureService, TrackingConstants.TrackingTarget.PICTURE_SERVICE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + vehicle.name + "\"'" );
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			});
			views.vinSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Upper-casing comes first, so the length check, the letter swaps and the
						// pattern all see capital letters.
						String enteredVin = views.vinInput.getText().toString().toUpperCase();
						// Empty input removes the stored VIN and tells the front to drop its
						// pictures; the card flips back whether or not a VIN was stored.
						if(enteredVin.length() == 0){
							//the entered String is empty, we delete the stored entry
							String oldVin = PreferenceStore.getInstance().getUserFin(vehicle.name);
							if(oldVin != null){
								File oldVinDirectory = new File(StorageManager.getInstance().getPictureServiceDir(), oldVin);
								PreferenceStore.getInstance().removeUserFin(vehicle.name);

								//now we at least refresh the fragment
								Intent intent = new Intent();
								intent.setAction("picture-service-delete-action");
								getActivity().sendBroadcast(intent);

								eventLogger.logEvent(TrackingConstants.EventType.DELETE, TrackingConstants.TrackingAction.LoadPictureService, TrackingConstants.TrackingTarget.PICTURE_SERVICE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + vehicle.name + "\"'");
							}
							views.progressBar.setVisibility(View.INVISIBLE);
                            views.progressOverlay.setVisibility(View.INVISIBLE);
							sendFlipCard();
						} else if(!((GTKApp) AppApplication.getAppContext()).isNetworkConnected()) {
                            // the picture service is not available
                            views.vinInvalid.setText(R.string.pictureServiceNotAvailable);
                            views.vinInvalid.setVisibility(View.VISIBLE);
                        } else {
							// The length is checked before the swaps, which replace one character
							// with one and so keep it at 17.
							if(enteredVin.length() == 17){// we can start
                                // For example, ABCDEFGHOQI123456 becomes ABCDEFGH001123456.
                                enteredVin = enteredVin.replaceAll("O", "0").replaceAll("Q", "0").replaceAll("I", "1");
                                // String.matches needs the whole VIN to fit the pattern, not just
                                // part of it.
                                if(enteredVin.matches(vehicle.pictureServiceVinPattern)){//check against vehicle regex
                                    File vinDirectory = new File(StorageManager.getInstance().getPictureServiceDir(), enteredVin);
                                    // A folder named after the VIN means its pictures are already
                                    // there, so only the preference is updated and no request is
                                    // sent.
                                    if(vinDirectory.exists()){
                                        //these pictures already exist, we won't start the asynctask and store the new vin
                                        PreferenceStore.getInstance().setUserFin(vehicle.name, enteredVin);
                                        sendFlipCard();
                                    }else {//this is a valid VIN, sent a request
                                        // This fragment is the result listener; the settings icon
                                        // is made unclickable so the card cannot be flipped until
                                        // onUrlsReady enables it again.
                                        PicUrlTask picUrlTask = new PicUrlTask(VinBackFragment.this, vehicle.name);
                                        views.vinInvalid.setVisibility(View.INVISIBLE);
                                        views.progressBar.setVisibility(View.VISIBLE);
                                        views.progressOverlay.setVisibility(View.VISIBLE);
                                        views.ivSettings.setClickable(false);
                                        picUrlTask.execute(enteredVin);
                                        eventLogger.logEvent(TrackingConstants.EventType.LOAD, TrackingConstants.TrackingAction.LoadPictureService, TrackingConstants.TrackingTarget.PICTURE_SERVICE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + vehicle.name + "\"'");
                                    }
                                }else{//show invalid VIN warning
									views.vinInvalid.setText(R.string.pictureServiceVinIncompatible);
									views.vinInvalid.setVisibility(View.VISIBLE);
									eventLogger.logEvent(TrackingConstants.EventType.INVALID, TrackingConstants.TrackingAction.LoadPictureService, TrackingConstants.TrackingTarget.PICTURE_SERVICE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + vehicle.name + "\"'");
								}
							}else{//show invalid VIN warning
								// Any non-empty input that is not 17 characters long ends here.
								views.vinInvalid.setText(R.string.pictureServiceVinInvalid);
								views.vinInvalid.setVisibility(View.VISIBLE);
								eventLogger.logEvent(TrackingConstants.EventType.INVALID, TrackingConstants.TrackingAction.LoadPictureService, TrackingConstants.TrackingTarget.PICTURE_SERVICE, TrackingConstants.EventLabel.PACKAGE_ID, "'\"packageid\":\"" + vehicle.name + "\"'");
							}
						}
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			});

			return rootView;
		} catch (Throwable t) {
			// On a build failure a TextView replaces the layout, first with the localized error
			// text and, if that fails, with the exception message.
			System.gc();
			t.printStackTrace();
			try {
				Context context = this.getContext();
				TextView textView = new TextView(context);
				textView.setText(context.getText(R.string.techErrorOnViewCreate));
				return textView;
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			TextView textView = new TextView(this.getContext());
			textView.setText(t.getMessage());
			return textView;
		}
	}

}
