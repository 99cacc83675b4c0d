package de.garvatia.cui.selectable;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * This class represents a CUI Item Element of Type Content. <br><br>
 * Example: 
 * <pre class="prettyprint">
 * SelectableContent example = new SelectableContent(this);
 * example.views.title.setText(&quot;Menu Item&quot;);
 * example.views.subtitle.setText(&quot;some more information&quot;);
 * </pre>
 */
public final class SelectableContent extends RelativeLayout {
	
	/**Appearance of {@link SelectableContent}*/
	@SuppressWarnings("SpellCheckingInspection")
	public final class SelectableContentViews {
		/**{@link TextView} of First Title in {@link SelectableContent}*/
		public TextView title;
		/**{@link TextView} of Second Title in {@link SelectableContent}*/
		public TextView subtitle;
	}

	/**{@link SelectableContentViews}*/
	public final SelectableContentViews views = new SelectableContentViews();

	/**Creats a New instance of {@link SelectableContent}*/
	public SelectableContent(Context context) {
		// Everything after inflation sits in the try, so a missing view or typeface only prints a
		// stack trace and leaves the fields of views null instead of failing construction.
		super(context);
		try {
			// Attaching to this makes the layout's children direct descendants, so findViewById on
			// this layout finds title and subtitle.
			LayoutInflater.from(context).inflate(R.layout.selectable_content, this, true);

			views.title = (TextView) findViewById(R.id.title);
			views.subtitle = (TextView) findViewById(R.id.subtitle);
			views.title.setTypeface(CuiStyle.getTypeface());
			views.subtitle.setTypeface(CuiStyle.getTypeface());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**@return current title*/
	public final String getTitle() {
		try {
			// Any failure, such as a null view after a failed inflation, falls through to return
			// an empty string.
			return views.title.getText().toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}
        return "";
	}
}
