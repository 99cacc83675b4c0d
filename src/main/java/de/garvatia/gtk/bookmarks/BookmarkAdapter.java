/*
 * Binds a list of BookmarkModel entries to list rows, showing each bookmark's user-defined title
 * in a single TextView. A recycled row is reused only when it still contains the label view, and a
 * ViewHolder stored in the row tag caches the label lookup. If building a row throws, a plain
 * TextView with an error text is returned instead of the row.
 */
package de.garvatia.gtk.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import java.util.List;

/**
 * List adapter for all available bookmarks.
 */
public final class BookmarkAdapter extends BaseAdapter {

	/** parent activity for this listview. */
	private Activity activity;
	
	/** All bookmarks to display. */
	private List<BookmarkModel> bookmarks;
	
	/** Layout inflator. */
	private LayoutInflater inflater;
	
	/**
	 * Create bookmarks adapter.
	 * @param current the current activity.
	 * @param items the items to display.
	 */
	public BookmarkAdapter(final Activity current, final List<BookmarkModel> items) {
    	this.activity = current;
    	this.bookmarks = items;
    	this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public int getCount() {
		return this.bookmarks.size();
	}

	public Object getItem(int pos) {
		return this.bookmarks.get(pos);
	}

	public long getItemId(int pos) {
		// The id is just the position, so ids change when the list changes.
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = null;
    	
    	try {
			row = convertView;
			
			// A recycled row without the label view is replaced by a freshly inflated one, so the
			// holder code below always finds the label.
			if (row == null || row.findViewById(R.id.bkTextView) == null) {
				row = inflater.inflate(R.layout.bookmarks_details_layout, parent, false);
			}

			BookmarkModel item = (BookmarkModel) getItem(position);
			
			// A newly inflated row has no tag yet, so the findViewById lookup runs only once per
			// row.
			ViewHolder holder = (ViewHolder) row.getTag();
			
			if (holder == null) {
				holder = new ViewHolder();
				holder.label = (TextView) row.findViewById(R.id.bkTextView);
				
				row.setTag(holder);
			}

			// This shows title, not originalTitle, so a renamed bookmark shows its new name.
			holder.label.setText(item.title);

		} catch (Throwable t) {
			// Any failure here, including running out of memory while inflating, is caught. A
			// garbage collection is requested and the localized error text is shown in place of
			// the row.
			System.gc();
			t.printStackTrace();
			try {
				Context ctx = parent.getContext();
    			TextView result = new TextView(ctx);
    			result.setText(ctx.getText(R.string.techErrorOnViewCreate));
    			return result;
			} catch (Throwable e) {
				e.printStackTrace();
    			// If even the error text cannot be loaded, the first exception's message is shown.
    			TextView result = new TextView(parent.getContext());
    			result.setText(t.getMessage());
    			return result;
			}
		}
    	
		return row;
	}	

	/**
	 * ViewHolder for caching views.
	 */
	static final class ViewHolder {
		TextView label;
	}
}
