/*
 * Shows a tablet list of movies, filled by a MovieGroupAdapter that is built from the hosting
 * activity. onCreateView inflates the layout and attaches the adapter. If any step throws, it
 * returns a plain TextView holding an error string, or the throwable's message if loading that
 * string also fails. onResume sets the shared content-area title, and onStop clears the adapter's
 * bitmap cache.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.MovieGroupAdapter;

/**
 * List all available videos and their detail information
 */
public class MovieListTabletFragment extends BaseTabFragment {
	
	// member variables
	private ListView listView;
	private MovieGroupAdapter adapter;
	
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		View returnView = null;
		
		try {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			returnView = inflater.inflate(R.layout.movie_list_tablet, container, false);
			
			this.listView = (ListView) returnView.findViewById(R.id.listMovie);
			
			this.adapter = new MovieGroupAdapter(getActivity());
			
			listView.setAdapter(adapter);
			
		} catch (final Throwable t) {
			// A garbage collection is requested before the fallback view is built.
			System.gc();
			t.printStackTrace();
			
			try {
				final Context context = getContext();
				final TextView errorLabel = new TextView(context);
				errorLabel.setText(context.getText(R.string.techErrorOnViewCreate));
				returnView = errorLabel;
				
			} catch (final Throwable e) {
				e.printStackTrace();
				final TextView errorLabel = new TextView(getContext());
				// This inner fallback runs only when getting the context or the localized text
				// failed, so it shows the original throwable's message instead.
				errorLabel.setText(t.getMessage());
				returnView = errorLabel;
			}
		}
		
		return returnView;
		
	}
	
	@Override public void onResume() {
		super.onResume();
		
		// This runs on every resume, so the title is restored whenever this fragment becomes
		// active again.
		getGuiController().setContentAreaTitle(getResources().getString(R.string.video_instructions));
		
	}
	
	@Override public void onStop() {
		super.onStop();
		
		// adapter is null when onCreateView threw before creating it.
		if (adapter != null) {
			this.adapter.clearBitmapCache();
		}
		
	}
}
