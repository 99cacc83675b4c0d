package de.garvatia.cui.selectable;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * This class represents a CUI Item Element of Type Photo. <br><br>
 * Example: 
 * <pre class="prettyprint">
 * SelectableImage example = new SelectableImage(this);
 * example.setPreviewImage(Bitmap); //optional
 * example.views.title.setText(&quot;Name of the Photo&quot;);
 * example.views.subtitle.setText(&quot;some more information&quot;);
 * </pre>
 *
 */
public final class SelectableImage extends RelativeLayout {

	/**Appearance of {@link SelectableImage}*/
	@SuppressWarnings("SpellCheckingInspection")
	public final class SelectableImageViews {
		/**{@link ImageView} of preview in {@link SelectableImage}*/
		ImageView preview;
		/**{@link TextView} of first Title in {@link SelectableImage}*/
		public TextView title;
		/**{@link TextView} of second Title in {@link SelectableImage}*/
		public TextView subtitle;
	}

	/**{@link SelectableImageViews}*/
	public final SelectableImageViews views = new SelectableImageViews();

	/**Creates new instance of {@link SelectableImage}*/
	public SelectableImage(Context context) {
		super(context);
		try {
			// The inflated children are attached to this layout so the lookups below search them.
			LayoutInflater.from(context).inflate(R.layout.selectable_image, this, true);

			// preview has package access, so outside code must go through setPreviewImage rather
			// than the view itself.
			views.preview = (ImageView) findViewById(R.id.preview);
			views.title = (TextView) findViewById(R.id.title);
			views.subtitle = (TextView) findViewById(R.id.subtitle);			
			// Typefaces are set only after both lookups; a null title or subtitle stops here and
			// the error is only printed.
			views.title.setTypeface(CuiStyle.getTypeface());
			views.subtitle.setTypeface(CuiStyle.getTypeface());			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**Sets the preview image for this element.
	 * @param previewImage a bitmap to show as preview
	 */
	public final void setPreviewImage(Bitmap previewImage) {
		try {
			// If construction failed, preview is null and the call only prints a stack trace.
			views.preview.setImageBitmap(previewImage);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
