/*
 * An ExpandableListView that sits as one row inside a parent ExpandableListView and sizes its own
 * height as a fixed row height times the rows it shows: one for its group, plus that group's
 * children when it is expanded. Clicking the group tells the parent's TopLevelAdapter that this
 * view is the expanded one, refreshes the parent and logs a navigation event. Expanding or
 * collapsing scrolls the parent list, using the position and child count given to the constructor.
 * setAdapter(SubLevelAdapter) must run before the first measure pass, because onMeasure reads
 * group 0 from the adapter it stores.
 */
package de.garvatia.gtk.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.adapter.SubLevelAdapter;
import de.garvatia.gtk.adapter.TopLevelAdapter;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.TreeItem;

public final class CustomExpandableListView extends ExpandableListView implements
ExpandableListView.OnGroupClickListener,
ExpandableListView.OnGroupCollapseListener,
ExpandableListView.OnGroupExpandListener {
	
	String className = "de.garvatia.gtk.multiplelistview.CustomExpandableListView";
	/**
	 * Parent list that holds this view as a row; its adapter is cast to TopLevelAdapter on click,
	 * and it is the list that gets scrolled.
	 */
	private ExpandableListView parentListView;
	
	/**
	 * Set only by the SubLevelAdapter overload of setAdapter; onMeasure and onGroupClick read
	 * their TreeItem groups from it.
	 */
	private SubLevelAdapter groupAdapter;
	
	private int childCount = 0;
	/**
	 * Position of this row in the parent list, used as the scroll target; it is separate from the
	 * groupPosition parameters of the listener methods.
	 */
	private int groupPosition = 0;
	public boolean autoScroll = true;
	/**
	 * Pixel height given to each visible row; setRowHeight changes it and it takes effect at the
	 * next measure pass.
	 */
	private float rowHeight = 100;
	
	@SuppressLint("NewApi")
	public CustomExpandableListView(Context context, ExpandableListView parentListView, int position, int childCount) {
		super(context);
		
		this.parentListView = parentListView;
		this.setOnGroupClickListener(this);
		this.setOnGroupExpandListener(this);
		this.setOnGroupCollapseListener(this);
		this.groupPosition = position;
		this.childCount = childCount;
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only group 0 is read, so the height is worked out for a single group.
		TreeItem group = (TreeItem)this.groupAdapter.getGroup(0);
		
		int rowCount = 1;
		if(group.expanded){
			// Example: an expanded group with 3 children and rowHeight 100 gives (1 + 3) * 100 =
			// 400 px; a collapsed group gives 100 px.
			rowCount = rowCount + this.getExpandableListAdapter().getChildrenCount(0);
		}
	
		// Keeps the width from super.onMeasure but replaces its height, so the heightMeasureSpec
		// from the parent does not change the result.
		this.setMeasuredDimension(getMeasuredWidth(),	
								(int)(rowCount*rowHeight));
		Log.d("CustomListView", 
				"onMeasure " + this + ": width: " +
				  measureSpecToString(widthMeasureSpec) + "; height: "
		+ measureSpecToString(heightMeasureSpec) + "; measuredHeight: "
		+ this.getMeasuredHeight() + "; measuredWidth: "
		+ this.getMeasuredWidth());
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right,
		int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.d("CustomListView", "onLayout " + this + ": changed: "
		+ changed + "; left: " + left + "; top: " + top
		+ "; right: " + right + "; bottom: " + bottom);
	}
	
	public final void setAdapter(SubLevelAdapter adapter){
		super.setAdapter(adapter);
		this.groupAdapter = adapter;
	}
		
	/**
	 * Turns a MeasureSpec into readable log text such as "AT_MOST 480"; a mode outside the three
	 * known ones keeps the "<> " prefix.
	 */
	private static String measureSpecToString(int measureSpec) {
	int mode = MeasureSpec.getMode(measureSpec);
	String rString = "<> ";
	switch (mode) {
		case MeasureSpec.EXACTLY:
			rString = "EXACTLY ";
			break;
		case MeasureSpec.AT_MOST:
			rString = "AT_MOST ";
			break;
		case MeasureSpec.UNSPECIFIED:
			rString = "UNSPECIFIED ";
			break;
	}
	rString += Integer.toString(MeasureSpec.getSize(measureSpec));
		return rString;
	}
	
	@Override
	public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		try {
			TopLevelAdapter topAdapter = ((TopLevelAdapter)this.parentListView.getExpandableListAdapter());
			if (topAdapter!=null){		
				// The parent adapter is told which nested view is expanded, and
				// notifyDataSetChanged makes the parent rebind its rows with that state.
				topAdapter.setExpandedView(this);
				topAdapter.notifyDataSetChanged();	
			}
			
			GTKApp myApp = (GTKApp) AppApplication.getAppContext();
			String packageId = myApp.getSelectedCar().contentId; // Package ID
			// The payload is a hand-built quoted fragment holding the selected car's content id
			// and the title of the clicked group.
			EventLogger.getInstance().logEvent(TrackingConstants.EventType.NAVIGATION,
					TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.LIST_GROUP,
					TrackingConstants.EventLabel.NAVIGATION,
					"'\"packageid\":\"" + packageId + "\","+
									   "\"navigation\":\"" + ((TreeItem)this.groupAdapter.getGroup(groupPosition)).title+ "\"'");
			
		} catch (Throwable e) {
			// Any failure, such as a missing selected car or an adapter of another type, is
			// printed and the click continues.
			e.printStackTrace();
		}
		// Returning false lets ExpandableListView expand or collapse the group itself, and that in
		// turn calls onGroupExpand or onGroupCollapse.
		return false;
	}


	@Override
	public final void onGroupCollapse(int groupPosition) {
		try {	
			
			if(autoScroll){
				// Brings this row to the top of the parent list over 300 ms.
				this.parentListView.smoothScrollToPositionFromTop(this.groupPosition, 0, 300);
			}
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	@Override
	public final void onGroupExpand(int groupPosition) {
		try {	
			if(autoScroll){
				// Scrolls past this row's children. Example: groupPosition 2 and childCount 3
				// scroll to parent position 6.
				this.parentListView.smoothScrollToPositionFromTop(this.groupPosition+childCount+1, 0, 300);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public final void setRowHeight(float rowHeight){
		this.rowHeight = rowHeight;
		
	}

}
