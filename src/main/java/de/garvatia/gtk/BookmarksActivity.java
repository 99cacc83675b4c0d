/*
 * Shows the bookmarks of the saved car's content package in a single fragment container, titles
 * the action bar with that package's model name, and logs a tracking event when the home button is
 * tapped. The back key is sent to the same home click, and the orientation is applied again on
 * each resume.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.bookmarks.BookmarksFragment;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.ActionBarController;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

public class BookmarksActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			applyOrientation();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tab_fragment);

			GTKApp app = (GTKApp) AppApplication.getAppContext();

			// The id is final so that the home callback and the fragment argument below both use
			// the same package id.
			final String packageId = app.loadSavedCar().contentId;

			DownloadPackage gtkPackage = app.getContentManager().getPackageByName(
					packageId);

			// The callback only logs; for a package id "abc" the detail string is
			// '"packageid":"abc","button":"home"', wrapped in single quotes.
			actionBarHelper.homeListener = new ActionBarController.HomeClickCallback() {
				@Override
				public void onHomeClick() {
					EventLogger
							.getInstance()
							.logEvent(
									TrackingConstants.EventType.UserInteraction,
									TrackingConstants.TrackingAction.Select,
									TrackingConstants.TrackingTarget.Bookmarks,
									TrackingConstants.EventLabel.BookmarksHome,
									"'\"packageid\":\""
											+ packageId
											+ "\",\"button\":\"home\"'");
				}
			};
			actionBarHelper.setContentAreaTitle(gtkPackage.modelName);
			actionBarHelper.setBookmarkVisible(false);
			FragmentManager fragmentMgr = getSupportFragmentManager();
			Fragment newFragment = new BookmarksFragment();

			FragmentTransaction ft = fragmentMgr.beginTransaction();
			Bundle args = new Bundle();
			// BookmarksFragment receives the package id under the key "uniqueName".
			args.putString("uniqueName", packageId);
			newFragment.setArguments(args);
			ft.replace(R.id.fragmentLayout, newFragment);
			// This commit goes through even after the activity state was saved; the replacement
			// can then be lost if the activity is restored.
			ft.commitAllowingStateLoss();
		} catch (Throwable e) {
			// Any failure during setup is only printed, and the screen keeps whatever was set up
			// before it.
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// super.onBackPressed is never called; back goes to actionBarHelper.performHomeClick
			// instead.
			actionBarHelper.performHomeClick();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			applyOrientation();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
