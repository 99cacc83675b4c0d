/*
 * Builds an ExpandableListView in code, backed by MovieListAdapter, and adds it to the base
 * fragment's view. Group clicks keep at most one group expanded and switch the adapter's thumbnail
 * layer on or off to match. When view creation fails, a TextView with an error message is returned
 * instead. onResume sets the video instructions as the subtitle.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.MovieListAdapter;

/**
 * Displays the video list as an expandable list.
 * @see android.support.v4.app.Fragment
 */
public class MovieListFragment extends BaseTabFragment  {
	private ExpandableListView listView = null;
	/**
	 * Static, so it is shared by every instance and survives recreation of the fragment; -1 means
	 * no group is expanded.
	 */
	private static int expandedGroup = -1;
    MovieListAdapter adapter = null;

	public final void collapseExpandedGroup() {
		listView.collapseGroup(expandedGroup);
		expandedGroup = -1;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
		try {
	        View view = super.onCreateView(inflater, container, savedInstanceState);
	        
			listView = new ExpandableListView(getActivity());
			listView.setGroupIndicator(null);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			
			adapter = new MovieListAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setTag(MovieListFragment.this);
			
			// Only one group is expanded at a time
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {   			
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				try {
					if (parent != null && adapter != null) {    				
						// The group expanded before is collapsed first, so at most one stays open.
						if (expandedGroup != -1 && expandedGroup != groupPosition){
							parent.collapseGroup(expandedGroup);
						}
						if (parent.isGroupExpanded(groupPosition)) {
							parent.collapseGroup(groupPosition);
							expandedGroup = -1;
							adapter.showThumbLayer = false;
						} else {
							parent.expandGroup(groupPosition);
							expandedGroup = groupPosition;
							adapter.showThumbLayer = true;                  				
						}
						// Scrolls the clicked group to the top after either toggle.
						parent.smoothScrollToPositionFromTop(groupPosition, 0);
						// Returning true consumes the click, so the list does not run its own
						// toggle, which would undo the one above.
						return true;
					} else
						return true;
	        	} catch (Throwable e) {
	        		e.printStackTrace();
	        		return false;
	        	}
				}
			});
			
			((ViewGroup) view).addView(listView);

			return view;

		} catch (Throwable e) {
			Context context = null;
			
			// On failure it shows the localized error text; if even that fails, it shows the
			// original exception's message.
			System.gc();
			e.printStackTrace();

			try {
				context = getContext();
				TextView noData = new TextView(context);
				noData.setText(context.getText(R.string.techErrorOnViewCreate));
				
				return noData;
			} catch (Throwable t){
				t.printStackTrace();
				
				TextView noData = new TextView(getContext());
				noData.setText(e.getMessage());
				
				return noData;
			}
		}

    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	getGuiController().setSubtitle(getResources().getString(R.string.video_instructions));
    }
   
}
