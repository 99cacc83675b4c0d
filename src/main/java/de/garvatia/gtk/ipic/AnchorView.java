package de.garvatia.gtk.ipic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 *  Pan and zoom base of IpicOverlayLayout: draws its child scaled by currentZoom around
 *  focusX/focusY. Pinching zooms, dragging moves the zoomed child, zoomTo zooms in code.
 *  The OnTouchListener gets its events mapped back into the child's own, unzoomed coordinates.
 */
public class AnchorView extends FrameLayout {

	/**
	 * Told about the zoom: changed after a zoom step, updated while a pinch goes on.
	 */
	public interface ZoomListener {
		void onZoomChanged(float zoom);
		void onZoomUpdated(float zoom);
	}

	float currentZoom = 1.0f;
	float maxZoom = 3.0f;
	float focusX = 0.0f;
	float focusY = 0.0f;

	private final Matrix mat = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private ZoomListener listener;
	private float lastX;
	private float lastY;

	public AnchorView(Context context) {
		super(context);

		this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom stays within 1 and maxZoom; at a limit s is 1 and the translation is
				// unchanged.
				float zoom = Math.max(1.0f, Math.min(currentZoom * detector.getScaleFactor(), maxZoom));
				float s = zoom / currentZoom;
				// scaling by s around the pinch focus p moves the translation t to s * t + p * (1 - s)
				moveTo(zoom, s * focusX * (1.0f - currentZoom) + detector.getFocusX() * (1.0f - s),
						s * focusY * (1.0f - currentZoom) + detector.getFocusY() * (1.0f - s));
				if (listener != null) {
					listener.onZoomUpdated(currentZoom);
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (listener != null) {
					listener.onZoomChanged(currentZoom);
				}
			}
		});
	}

	/**
	 * Sets zoom and translation; the matrix is kept as a scale around the focus, whose
	 * translation is focus * (1 - zoom). The focus stays inside the view, so the child covers it.
	 */
	private void moveTo(float zoom, float transX, float transY) {
		currentZoom = zoom;
		// At zoom 1 the translation is 0 for any focus and 1 - zoom would be 0, so the old focus
		// is kept. Clamping the focus keeps the translation between (1 - zoom) * size and 0: width
		// 100 at zoom 2 allows -100 to 0.
		if (zoom > 1.0f) {
			focusX = Math.max(0.0f, Math.min(transX / (1.0f - zoom), getWidth()));
			focusY = Math.max(0.0f, Math.min(transY / (1.0f - zoom), getHeight()));
		}
		mat.setScale(currentZoom, currentZoom, focusX, focusY);
		invalidate();
	}

	public void zoomTo(float zoom, float x, float y) {
		// Unlike moveTo, x and y are taken as given, without clamping to the view.
		currentZoom = Math.max(1.0f, Math.min(zoom, maxZoom));
		focusX = x;
		focusY = y;
		mat.setScale(currentZoom, currentZoom, focusX, focusY);
		invalidate();
		if (listener != null) {
			listener.onZoomChanged(currentZoom);
		}
	}

	public Matrix getMat() {
		// The same instance used for drawing, not a copy.
		return mat;
	}

	public void setListener(ZoomListener listener) {
		this.listener = listener;
	}

	@Override
	public void setOnTouchListener(final OnTouchListener l) {
		super.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scale is at least 1, so the matrix is always invertible.
				Matrix inverse = new Matrix();
				mat.invert(inverse);
				// A transformed copy is passed on, so the original event reaches onTouchEvent
				// unchanged.
				MotionEvent local = MotionEvent.obtain(event);
				local.transform(inverse);
				boolean handled = l.onTouch(v, local);
				local.recycle();
				return handled;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed every event, so a pinch is detected even while a drag is running.
		scaleDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			moveTo(currentZoom, focusX * (1.0f - currentZoom) + event.getX() - lastX,
					focusY * (1.0f - currentZoom) + event.getY() - lastY);
		}

		// after a pointer goes up the drag goes on with the one that stays
		int index = (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
		// Read on every event, ACTION_DOWN included, so the first move is measured from the
		// touch-down point.
		lastX = event.getX(index);
		lastY = event.getY(index);
		// Claiming every event, ACTION_DOWN included, keeps the following moves coming to this
		// view.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Restoring keeps the zoom matrix off anything drawn after the children.
		canvas.save();
		canvas.concat(mat);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
