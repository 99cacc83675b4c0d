package de.garvatia.gtk.ipic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.ipic.AnchorView;

/**
 * A Image View, optimized for points, taking part in any ImageView Gestures.<br>
 * <br>
 * May be used as Child in a IPicOverlayLayout.<br>
 * 
 * @see IpicOverlayLayout
 * 
 */

public final class IpicPointImageView extends AppCompatImageView implements AnchorView.ZoomListener{

	private String tag = "IPicImageView";
	private Paint paint;
	/**
	 * Static, so every instance shares one radius and the last view constructed sets it for all.
	 */
	private static float ipRadius;
	/**
	 * Static, so every instance shares one zoom value, written by whichever view gets the zoom
	 * callback.
	 */
	private static float zoom = 1;
	private PointF[] interactivePoints = null;
	private float pointAlpha;
	private float zoomFactor = 0.333f;

	@Override
	public final void onZoomChanged(float layoutZoom) {
		// Maps the layout zoom to a damped factor: a zoom of 3 with factor 0.333 gives about 2.0.
		zoom = 1 + layoutZoom * zoomFactor;
	}

	@Override
	public final void onZoomUpdated(float layoutZoom) {
		zoom = 1 + layoutZoom * zoomFactor;
	}

	public static float getIpRadius() {
		return ipRadius;
	}

	public final float getPointAlpha() {
		return pointAlpha;
	}

	public final float getZoom() {
		return zoom;
	}

	public IpicPointImageView(Context context) {
		super(context);

		// Overwrites the shared static radius each time a view is built.
		ipRadius = getResources().getDimension(R.dimen.iPoint_radius);

		pointAlpha = 1.0f;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(0);

	}

	/**
	 * Override onDraw to Draw Interactive Points defined in:
	 *  - this.interactivePoints
	 *  - paint and current points alpha set by setPointAlpha(float newPointAlpha)
	 */
	@Override
	protected final void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		// pointAlpha is expected in 0..1 and is scaled to Paint's 0..255, so 0.6 gives 153.
		paint.setAlpha((int) (255 * pointAlpha));
		if (interactivePoints != null) {
			for (PointF point : interactivePoints) {
				// Points are in bitmap coordinates. The image matrix maps them to view
				// coordinates, so dots follow the image when it pans or scales.
				Matrix matrix = getImageMatrix();
				float[] values = {point.x, point.y};
				matrix.mapPoints(values);

				// The radius is not scaled by the matrix, so dots keep the same on-screen size at
				// any zoom.
				canvas.drawCircle(values[0], values[1], ipRadius, paint);
			}
		}
	}


	/**
	 * Set the Points to draw for interaction.<br>
	 * Call to invalidate Forces a redraw
	 * @param newInteractivePointsCoordinates
	 */
	public final void setInteractivePoints(PointF[] newInteractivePointsCoordinates) {
		this.interactivePoints = newInteractivePointsCoordinates;
		invalidate();
	}

	/**
	 * The ObjectAnimator in IpicDialogFragment finds this setter by the property name
	 * "pointAlpha", so renaming it stops the pulsing.
	 */
	public final void setPointAlpha(float newPointAlpha) {
		pointAlpha = newPointAlpha;
		invalidate();
	}
}
