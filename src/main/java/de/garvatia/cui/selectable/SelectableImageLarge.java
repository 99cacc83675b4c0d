package de.garvatia.cui.selectable;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * This class represents a CUI Item Element of Type Photo(Large). <br><br>
 * Example: 
 * <pre class="prettyprint">
 * SelectableImageLarge example = new SelectableImageLarge(this);
 * example.setImage(Bitmap); //set the photo bitmap
 * example.setTitle(&quot;Name of the Photo&quot;);
 * </pre>
 */
public final class SelectableImageLarge extends ConstraintLayout {

	/**Appearance of {@link SelectableImageLarge}*/
	@SuppressWarnings("SpellCheckingInspection")
	private static final class SelectableImageLargeViews {
		/**{@link ImageView} of Background in {@link SelectableImageLarge}*/
		ImageView image;
		/**{@link TextView} of Title in {@link SelectableImageLarge}*/
		TextView title;
	}

	/**{@link SelectableImageLargeViews}*/
	private final SelectableImageLargeViews views = new SelectableImageLargeViews();

	/**Creates a instance of {@link SelectableImageLarge}*/
	public SelectableImageLarge(Context context) {
		super(context);
		try {
			// The views holder is private, so setImage and setTitle are the only way to change the
			// content.
			LayoutInflater.from(context).inflate(R.layout.selectable_image_large, this, true);

			views.image = (ImageView) findViewById(R.id.imageViewer);
			views.title = (TextView) findViewById(R.id.title);
			// If the title lookup returned null, this throws and the instance is left with a null
			// title, so later setters only print.
			views.title.setTypeface(CuiStyle.getTypeface());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**Sets the photo for this instance
	 * @param image the photo to show
	 */
	public final void setImage(Bitmap image) {
		try {
			views.image.setImageBitmap(image);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**Sets the title for this instance
	 * @param title the title to show
	 */
	public final void setTitle(String title) {
		try {
			views.title.setText(title);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
