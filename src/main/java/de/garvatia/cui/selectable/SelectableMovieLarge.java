package de.garvatia.cui.selectable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 *This class represents a CUI Item Element of Type Video(Large). <br><br>
 * Example: 
 * <pre class="prettyprint">
 * SelectableMovieLarge example = new SelectableMovieLarge(Context);
 * example.setBackgroundThumb(Drawable);
 * example.setDuration(100);
 * example.setTitle("Title of Video");
 * </pre>
 */
public final class SelectableMovieLarge extends RelativeLayout {
	/**Appearance of {@link SelectableMovieLarge}*/
	@SuppressWarnings("SpellCheckingInspection")
	private static final class SelectableMovieLargeViews {
		/**{@link ImageView} of Background in {@link SelectableMovieLarge}*/
		ImageView thumbBackground;		
		/**{@link TextView} of video title*/
		TextView title;
		/**{@link TextView} of video duration*/
		TextView duration;
	}

	/**{@link SelectableMovieLargeViews}*/
	private final SelectableMovieLargeViews views = new SelectableMovieLargeViews();

	/**Creates new instance of {@link SelectableMovieLarge}*/
	public SelectableMovieLarge(Context context) {
		super(context);
		
		try {
			LayoutInflater.from(context).inflate(R.layout.selectable_movie_large, this, true);
			
			views.thumbBackground = (ImageView) findViewById(R.id.thumbBackground);			
			views.title = (TextView) findViewById(R.id.title);
			views.duration = (TextView) findViewById(R.id.duration);
			views.title.setTypeface(CuiStyle.getTypeface());
			views.duration.setTypeface(CuiStyle.getTypeface());			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**Sets the thumbnail of video
	 * @param thumb thumbnail of video
	 */
	public final void setBackgroundThumb(Drawable thumb) {
		try {
			views.thumbBackground.setImageDrawable(thumb);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**Sets the duration of video
	 * @param duration video length
	 */
	public final void setDuration(int duration) {
		try {
			// duration is taken as whole seconds: 125 gives minutes 2 and seconds 5.
			int durationMinutes = duration /60;
			int durationSeconds = duration % 60;
			// Seconds below ten are zero padded, so 125 shows "2:05"; a negative duration gives
			// negative parts.
			views.duration.setText(String.valueOf(durationMinutes) + (durationSeconds < 10 ? ":0" : ":") + String.valueOf(durationSeconds));			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**Sets the title for video
	 * @param title video title
	 */
	public final void setTitle(String title) {
		try {
			views.title.setText(title);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
