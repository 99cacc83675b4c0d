/*
 * Turns taps on an interactive picture into hotspot popups. The owning IpicDialogFragment fills
 * points with tap records in bitmap coordinates and adds an image view as the first child. A
 * GestureDetector fed from the touch listener reports confirmed single taps to TapListener. A tap
 * near exactly one record may show a QuickActionWindow anchored at it, while a tap near several
 * zooms to maxZoom. The popup's button either opens a nested picture or a content view and logs
 * the choice, or just closes.
 */
package de.garvatia.gtk.ipic;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import de.garvatia.gtk.model.TapRecord;
import de.garvatia.gtk.quickaction.QuickActionWindow;

import java.util.ArrayList;
import java.util.List;

/**
 *  Provides Interactive List for an IPic Image, associating Clickable areas with Content Links.
 *  Supports ImageView Gestures via MotionEvent Listener of parent View.
 */

public final class IpicOverlayLayout extends AnchorView {
	
	private GestureDetector gestureDetector;

	String tag = "IPic";


	/**
	 * Filled and cleared by IpicDialogFragment.buildImageView; positions are in bitmap pixels and
	 * are mapped through the image matrix whenever they are tested or shown.
	 */
	List<TapRecord> points;
	/**
	 * Replaced by a new window on each showPopup call; IpicDialogFragment.onPause dismisses the
	 * current one.
	 */
	QuickActionWindow popup;
	private AppCompatActivity activity;
	private IpicDialogFragment owner;
	
	/**
	 * Picture file name, used only in tracking labels.
	 */
	String ipicFile;


	public IpicOverlayLayout(IpicDialogFragment owner, AppCompatActivity activity, String ipicFile) {
		
		super(activity);
		this.setAnimationCacheEnabled(false);
		
		// Set Parents for navigation
		this.activity = activity; 
		this.owner = owner;	
		this.ipicFile = ipicFile;

		this.points = new ArrayList<TapRecord>();
		this.popup = new QuickActionWindow(this.getContext());
		
		this.gestureDetector = new GestureDetector(this.getContext(), new TapListener());
		
		// The listener returns false, so it never consumes the touch; it only feeds the detector
		// and calls performClick.
		this.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						try {
							gestureDetector.onTouchEvent(event);
							
							v.performClick();
						} catch (Throwable t) {
							t.printStackTrace();
						}

						return false;
					}
				});

	}


	/*
	 * Radius used for hitting tap points
	 */
	double baseHitRadius = 30;
	/**
	 * Recomputed on each confirmed tap from baseHitRadius and the current zoom.
	 */
	double hitRadius;
	
	/* Timeout between two clicks on same point.
	 * This is to avoid opening open dialogs again.
	 */
	long tapTimeout = 1000;
	
	
	/*
	 * return list of tap points within hit radius around point (same coordinate
	 * system as points)
	 */
	
	final List<TapRecord> findPointsNear(PointF point) {
		// The test is a square, not a circle: a record is near when both view-space deltas are
		// below hitRadius. With hitRadius 25, a point 20 pixels right and 20 pixels down counts.
		List<TapRecord> pointsNear = new ArrayList<TapRecord>();

		Log.w(tag, point.toString());
		
		for (TapRecord record : points) {
			// getChildAt(0) must be the image view added by buildImageView; its matrix maps bitmap
			// pixels to view pixels.
			Matrix matrix = ((ImageView)this.getChildAt(0)).getImageMatrix();
			float[] values = {record.position.x, record.position.y};
	  
		    matrix.mapPoints(values);
		    
		    double deltaX = (values[0]) - point.x;
		    double deltaY = (values[1]) - point.y;
		    
			if (Math.abs(deltaX) < hitRadius && Math.abs(deltaY) < hitRadius) {
				pointsNear.add(record);
				Log.i(tag +".isInteracitonPoint", record.toString() + "Delta(" + deltaX + "," + deltaY  + ")" );

			}
		}

		return pointsNear;
	}
	

	
	
	final void showPopup(final TapRecord record) {

		// The anchor is found in two steps: bitmap pixels to image-view pixels through the image
		// matrix, then through the layout's own matrix from getMat.
		Matrix matrix = ((ImageView) this.getChildAt(0)).getImageMatrix();
		float[] values = { record.position.x, record.position.y };
		
		matrix.mapPoints(values);
		
		Log.d(tag, "(popUpInteractionActivity) Red PointDest: " + values[0] + ", " + values[1] );

		matrix = this.getMat();
		matrix.mapPoints(values);

		int[] loc = {(int) values[0], (int) values[1]};

		// A zero-size rectangle anchors the popup at a single point.
		Rect anchor = new Rect(loc[0], loc[1], loc[0], loc[1]); 

		// An empty description builds the window with its last flag true and gives it a button
		// that only closes the popup.
		this.popup = new QuickActionWindow(this.getContext(), this, anchor, record.description.equalsIgnoreCase(""));
		
	    if ( !(record.description.equalsIgnoreCase("")) ) {
		
		this.popup.setInfo(record.label, new OnClickListener() {
		    @Override
		    public void onClick(View v) {

				try {
					/**
					 * Opens an embedded ipic if the hotspot target is one:<br>
					 * <ul>
					 * <li> create another ipicDialogfragment for the target
					 * <li> show it
					 * </ul>
					 */
					Bundle args = new Bundle(2);
					// A target containing "ipic" opens another picture: as a dialog on tablets, or
					// on other devices by replacing fragmentLayout with a back stack entry.
					// commitAllowingStateLoss lets the commit run even after the activity's state
					// was saved.
					if (record.description.contains("ipic")) {
						
						
						
						DialogFragment newFragment = new IpicDialogFragment();
						
						args.putString("IPIC_THUMB_DEST", record.description);
						newFragment.setArguments(args);

						if ( GTKApp.isTablet() ) {						
							newFragment.show(activity.getSupportFragmentManager(), "TAG");
						}
						else {
							FragmentManager fragmentManager = activity.getSupportFragmentManager();
							FragmentTransaction ft = fragmentManager.beginTransaction();
							ft.replace(R.id.fragmentLayout, newFragment).addToBackStack(null);
							ft.commitAllowingStateLoss();
						}
					}				
					/**
					 * Otherwise the target is opened as content view via BaseActivity.
					 */
					else {
						// first close the dialog in ...dialog mode
						if ( GTKApp.isTablet() && activity instanceof ContentAreaActivity && owner != null ) {
							owner.dismiss();
						}
	
						((BaseActivity)activity).openContentView(record.label, record.description);
	
						args.putString("CONTENT_TITLE", record.label);
						args.putString("CONTENT_FILE",  record.description);
						
						EventLogger evtLogger = EventLogger.getInstance();
						String packageid = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().contentId;
	
	       	
						// Logs the hotspot label and target path together with the package and the
						// picture.
						evtLogger.logEvent(EventType.IPIC, TrackingAction.Select, TrackingTarget.IPIC, EventLabel.IPIC,
									   "'\"packageid\":\"" + packageid + "\"," +
									   "\"ipicfile\":\"" + ipicFile + "\"," +
									   "\"ipichotspot\":\"" + record.label + "\"," + "\"targetpath\":\"" + record.description + "\"" +
									   "'");					
					}   
	
					// Closes the popup after either branch.
					popup.dismiss();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
		    }
		});
		
		} else {
			this.popup.setInfo(record.label, new OnClickListener() {
			    @Override
			    public void onClick(View v) {
	
					try {
						popup.dismiss();
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
			    }
			});
		}
		
		this.popup.showAnchored();
	}
	
	
	
	private final  class TapListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			boolean handled = false;
			
			// hit radius shrinks with growing zoom
			hitRadius = (baseHitRadius - (currentZoom / maxZoom * 10));
			
			// With baseHitRadius 30, hitRadius is 20 when currentZoom equals maxZoom and stays 30
			// at zoom 0.
			List<TapRecord> pointsFound = 
					
					findPointsNear(new PointF(e.getX(), e.getY()));

			// a single hotspot (or none) is handled here, several ones lead to zooming in
			handled = pointsFound.size() <= 1;
			
			if (pointsFound.size() == 1) {
				TapRecord point = pointsFound.get(0); 
				
				// A record already pressed is shown again only when more than tapTimeout (1000 ms)
				// has passed since its timestamp; the event is logged either way.
				if ( !point.pressed || (System.currentTimeMillis() - point.timestamp) > tapTimeout ) {
					point.markPressed();

					showPopup(point);
				}	
				EventLogger evtLogger = EventLogger.getInstance();
				String packageid = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().contentId;
				
				evtLogger.logEvent(EventType.IPIC, 
							TrackingAction.Select, 
							TrackingTarget.IPIC, EventLabel.IPIC,
				"'\"packageid\":\"" + packageid + "\"," +
				 "\"ipicfile\":\"" + ipicFile + "\"," +
				"\"ipichotspot\":\"" + point.label + "\"" +
					"'");
		
			}
			
			if ( !handled ) {
				Log.w(tag, "interaction not Handable --> ZOOM in " + currentZoom);
				// Several hotspots in range zoom the layout to maxZoom at the tap position.
				zoomTo(maxZoom, e.getX(), e.getY());
			}
			// Returns true even when no hotspot was hit.
			return true;
		}

	
	}
}
