/*
 * Hosts the content of one package, chosen by the "type" entry of the "data" bundle in the
 * launching intent. "IPIC" opens an IpicGridFragment; "DYK" opens a PracticalTipFragment, but only
 * when a "DYK" key is present. The activity keeps its own list of shown fragments, whose last
 * element counts as the visible one. onCreate adds the first entry, and onBackPressed pops entries
 * until only one is left, then performs a home click. A home listener logs a package event
 * labelled by type, with the package id taken from the data bundle.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;
import de.garvatia.gtk.gui.ActionBarController.HomeClickCallback;
import de.garvatia.gtk.ipic.IpicGridFragment;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;

import java.util.ArrayList;

public class PackageViewActivity extends BaseActivity {
	
	/**
	 * Created in onCreate and used as a stack; only onCreate adds to it and only onBackPressed
	 * removes from it.
	 */
	private ArrayList<Fragment> fragments;
	
	String packageName = "de.garvatia.gtk";
	
	/**
	 * Defaults to Bundle.EMPTY, so without a "data" extra the home log reads packageid as null and
	 * writes the text null instead of failing.
	 */
	private Bundle dataBundle = Bundle.EMPTY;
	private String packageType;
	
	/**
	 * With one fragment or none left, back acts like the home button; otherwise the top fragment is
	 * removed and the one below it is resumed by hand, since a removal does not resume the
	 * fragment underneath.
	 */
	@Override public void onBackPressed() {
		try {
			if (this.fragments.size() <= 1) {
				this.fragments.clear();
				actionBarHelper.performHomeClick();
				
			} else {
				final int lastFragmentIndex = this.fragments.size() - 1;
				
				final Fragment removableFragment = this.fragments.get(lastFragmentIndex);
				
				final FragmentManager fragmentManager = getSupportFragmentManager();
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(removableFragment);
				fragmentTransaction.addToBackStack(null);
				// commitAllowingStateLoss lets the removal go through even after the activity's
				// state was saved, where commit() would throw.
				fragmentTransaction.commitAllowingStateLoss();
				
				this.fragments.remove(lastFragmentIndex);
				
				if (!this.fragments.isEmpty()) {
					final Fragment currentFragment = this.fragments.get(this.fragments.size() - 1);
					currentFragment.onResume();
				}
			}
			
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override protected void onCreate(final Bundle savedInstanceState) {
		try {
			applyOrientation();
			
			super.onCreate(savedInstanceState);
			
			this.setContentView(R.layout.tab_fragment);
			
			this.fragments = new ArrayList<>();
			
			actionBarHelper.homeListener = new HomeClickCallback() {
				@Override public void onHomeClick() {
					final EventLogger eventLogger = EventLogger.getInstance();
					
					int eventLabel = 0;
					
					// packageType is set only when the intent carries "data"; before that it is null
					// and the label stays 0.
					if ("DYK".equals(PackageViewActivity.this.packageType)) {
						eventLabel = EventLabel.DYK;
						
					} else if ("IPIC".equals(PackageViewActivity.this.packageType)) {
						eventLabel = EventLabel.IPIC;
					}
					
					// For packageid "42" the last argument is the text
					// '"packageid":"42","button":"home"', wrapped in single quotes.
					eventLogger.logEvent(EventType.PACKAGE, TrackingAction.Select, TrackingTarget.BUTTON, eventLabel, "'\"packageid\":\"" + PackageViewActivity.this.dataBundle.getString("packageid") + "\",\"button\":\"home\"'");
					
				}
			};
			
			final Bundle extras = this.getIntent().getExtras();
			
			if (extras != null) {
				if (extras.containsKey("data")) {

					this.dataBundle = extras.getBundle("data");
					// If the data bundle has no "type", packageType is null and the equals call
					// below throws; the outer catch swallows it and no fragment is shown.
					this.packageType = this.dataBundle.getString("type");
					
					// Stays null for any type other than IPIC, and for DYK when neither bundle has
					// a "DYK" key; in those cases nothing is added.
					Fragment packageContentFragment = null;
					
					if (this.packageType.equals("IPIC")) {
						actionBarHelper.setContentAreaTitle(this.getResources().getString(R.string.interactiveGraphics));
						
						packageContentFragment = new IpicGridFragment();
						
					} else if (this.packageType.equals("DYK") && (this.dataBundle.containsKey("DYK") || extras.containsKey("DYK"))) {
						
						actionBarHelper.setContentAreaTitle(this.getResources().getString(R.string.usefulTips));
						packageContentFragment = new PracticalTipFragment();
						
						// When both bundles carry "DYK", the data bundle takes precedence over the
						// full extras.
						if (this.dataBundle.containsKey("DYK")) {
							packageContentFragment.setArguments(this.dataBundle);
						} else if (extras.containsKey("DYK")) {
							packageContentFragment.setArguments(extras);
						}
					}
					
					if (packageContentFragment != null) {
						final android.support.v4.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
						
						final FragmentTransaction transaction = fragmentManager.beginTransaction();
						
						// The arguments set above are kept, so "DYK" found only in extras still
						// reaches the fragment; the others receive dataBundle.
						if (packageContentFragment.getArguments() == null)
							packageContentFragment.setArguments(this.dataBundle);
						
						// replace removes any fragment already in the container before adding this
						// one.
						transaction.replace(R.id.fragmentLayout, packageContentFragment);
						
						transaction.commit();
						
						try {
							// This becomes the only entry, so one back press from here goes
							// straight to the home click.
							this.fragments.add(packageContentFragment);
							
						} catch (final Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		
		try {
			// Orientation is applied again on each resume, not only at creation.
			applyOrientation();
			
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
}
