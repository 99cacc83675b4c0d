/*
 * Holds descriptive texts for one screen of an activity. They start as empty strings, the
 * thumbnail and view start as null, and the activity is set once in the constructor.
 */
package de.garvatia.gtk.model;

import android.app.Activity;
import android.view.View;

/** Descriptive state of a screen of an activity. */
public final class ScreenState {
	public String name = "";
	public String description = "";
	private View view = null;
	public String thumbnail = null;
	public String category = "";
	public String subcategory = "";
	private Activity activity;

	public ScreenState(final Activity activityCP) {
		super();
		this.activity = activityCP;
	}
	
}
