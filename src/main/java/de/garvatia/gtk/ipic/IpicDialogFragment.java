/*
 * Shows one interactive picture as a dialog. onCreate starts LoadIpicTask, which in the background
 * decodes the picture, shrinks it to the screen width and turns the store's dot list into pixel
 * points, labels and destinations. onPostExecute keeps the result in data and calls
 * buildImageView. buildImageView fills the overlay made in onCreateView with an
 * IpicPointImageView, copies the dots into the overlay's tap records, sizes the dialog window and
 * starts a pulsing alpha animation. onPause stores the overlay's zoom and focus, and onResume
 * rebuilds the view from data and restores them.
 */
package de.garvatia.gtk.ipic;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.IpicDictionary;
import de.garvatia.gtk.model.TapRecord;

import java.io.IOException;
import java.io.InputStream;

public final class IpicDialogFragment extends DialogFragment {

	private String tag = "IPicSingleFragment";
	private String imageName;
	/**
	 * Created in onCreateView and used as the container by buildImageView, onPause and onResume.
	 */
	private IpicOverlayLayout overlay;

	/**
	 * Set on the UI thread in onPostExecute and stays null until a load finishes, which onResume
	 * checks before rebuilding.
	 */
	private IpicData data;
	/**
	 * Holds parallel arrays: index i of points, labels and destinations describes the same dot.
	 */
	private final class IpicData {
		Bitmap bitmap;
		PointF[] points;
		String[] labels;
		String[] destinations;
	}
	/**
	 * Set in onCreate to the selected car's store and read by the background task to get the dots.
	 */
	ContentStore dataSource = null;


	/**
	 * Takes the json file, the png file and an optional display width as a decimal string; it
	 * works off the UI thread and hands its result to onPostExecute.
	 */
	private final class LoadIpicTask extends AsyncTask<String, Void, IpicData> {

		/**
		 * Retries with the sample size doubled on each OutOfMemoryError (1, 2, 4, ...), trading
		 * resolution for memory. The stream is reopened on every try and closed after it.
		 */
		private Bitmap decodeScaled(String path, int scale) {
			while(true) {
				InputStream ins = null;
				try {
					try {
						ins = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().openContentFile(path);
					} catch (IOException e) {
						e.printStackTrace();
					}

					Log.v(tag, "SCALE: " + scale);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = scale;
					return BitmapFactory.decodeStream(ins, null, opt);
				} catch (OutOfMemoryError e) {
					scale *= 2;
				} finally {
					try {
						if (ins != null)
							ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected final IpicData doInBackground(String... params) {
			try {
				IpicData d = new IpicData();

				// With fewer than two params, an IpicData with all fields null is returned.
				if (params.length>=2) {

					String file = params[0];
					String png = params[1];

					getActivity().getApplicationContext();
					IpicDictionary.Dot[] dotDict = dataSource.getDots(file);
					PointF[] points = new PointF[dotDict.length];
					String[] labels = new String[dotDict.length];
					String[] destinations = new String[dotDict.length];;

					try {
						d.bitmap = decodeScaled(png, 1);
						// Shrinks the bitmap only when it is wider than the display, keeping the
						// aspect ratio: a 2000x1500 bitmap on a 1080-pixel screen becomes
						// 1080x810.
						if (params.length>2) {
							int displayWidth = Integer.parseInt(params[2]);
							if (d.bitmap.getWidth()>displayWidth) {
								int height = (d.bitmap.getHeight() * displayWidth) / d.bitmap.getWidth();
								d.bitmap = Bitmap.createScaledBitmap(d.bitmap, displayWidth, height, true);
							}
						}

						// pixSize is the longer bitmap side, and dot coordinates on both axes are
						// scaled by it.
						int pixSize = d.bitmap.getHeight();
						if (pixSize<d.bitmap.getWidth()) {
							pixSize = d.bitmap.getWidth();
						}

						if (dotDict!=null) {
							// Each dot i fills slot i of the three arrays; with pixSize 1000, a
							// dot at x=255 maps to (255 - 5) / 500 * 1000 = 500 pixels.
							for (int i=0;i<dotDict.length;i++) {
								IpicDictionary.Dot dot = dotDict[i];
								labels[i] = dot.getLabel();
								destinations[i] = dot.getDest();
								// calculate designPos to realPos
								//	real pixel position
								float xToPixel = (dot.getX() - 5.0f) / 500.0f * pixSize;
								float yToPixel = (dot.getY() - 5.0f) / 500.0f * pixSize;
								points[i] = new PointF(xToPixel, yToPixel);
							}
						}

						// These are assigned only after decoding and mapping succeed, so an
						// OutOfMemoryError leaves them null while bitmap may already be set.
						d.destinations = destinations;
						d.labels = labels;
						d.points = points;

					} catch (OutOfMemoryError e) {
						Log.v(tag, "HIER IST KEIN RESULT");
						e.printStackTrace();
					}

				}

				return d;

			}
			catch (Throwable t) {
				t.printStackTrace();
				// Any other failure yields null, and onPostExecute then leaves the dialog without
				// an image.
				return null;
			}
		}

		@Override
		protected final void onPostExecute(IpicData result) {
			if (result != null) {
				try {
					data = result;
					buildImageView();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	private IpicPointImageView buildImageView() {
		IpicPointImageView imageView = null;
		try {
			// Clearing first lets this method run again from onResume without stacking a second
			// image view.
			overlay.removeAllViews();

			imageView = new IpicPointImageView(getActivity());
			imageView.setPointAlpha(0.6f);

			if (data != null) {
				if (data.bitmap != null) {
					imageView.setImageBitmap(data.bitmap);
				}

				if (data.points != null) {
					imageView.setInteractivePoints(data.points);
				}

				// Refresh the tap points
				if (data.points != null && data.labels != null && data.destinations != null) {
					// The overlay's tap list is rebuilt from data on every call, so hits match the
					// drawn points.
					if (!overlay.points.isEmpty()) {
						overlay.points.clear();
					}
					// Records are added only when all three arrays have the same length; otherwise
					// the points are still drawn but the overlay has no tap targets.
					if (data.points != null && data.labels != null && data.destinations != null
							&& data.points.length == data.labels.length
							&& data.labels.length == data.destinations.length) {
						for (int i = 0; i < data.points.length; i++) {
							overlay.points.add(new TapRecord(data.points[i], data.labels[i], data.destinations[i]));
						}
					}
				}
			}

			overlay.addView(imageView);
			// The image view is handed to the overlay through setListener; IpicPointImageView
			// implements AnchorView.ZoomListener.
			overlay.setListener(imageView);

			if (getDialog() != null) {
				try {
					int maxHeight = getResources().getDisplayMetrics().heightPixels;
					int maxWidth = getResources().getDisplayMetrics().widthPixels;
					int width;
					int height;

					// The window takes 85% of the screen along one side and follows the bitmap's
					// aspect ratio on the other. In portrait, widthPixels 1080 and a 1080x810
					// bitmap give width 918 and height 810 / (1080 / 918) ≈ 688.
					if (GTKApp.isLandscape(getContext())) {
						float scale = (float) maxHeight * 0.85f;
						height = (int)scale;

						scale = (float) data.bitmap.getHeight() / (float)height;
						width = (int)((float)data.bitmap.getWidth() / scale);

					} else {
						float scale = (float)maxWidth * 0.85f;
						width = (int)scale;

						scale = (float)data.bitmap.getWidth() / (float)width;
						height = (int)((float)data.bitmap.getHeight() / scale);
					}

					Window dialogWindow = getDialog() == null ? getActivity().getWindow() : getDialog().getWindow();
					dialogWindow.setLayout(width, height);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}



			// ObjectAnimator drives the pointAlpha property through setPointAlpha, which
			// invalidates the view on each frame; alpha rises from 0.1625 to 0.65 over 2479 ms.
			ObjectAnimator animation = ObjectAnimator.ofFloat(imageView, "pointAlpha", 0.16250f, 0.65f);

			animation.setDuration(2479);
			animation.setInterpolator(new DecelerateInterpolator(0.9f));

			// Animate in an infinite loop
			animation.setRepeatCount(ValueAnimator.INFINITE);

			// Then reverse it
			animation.setRepeatMode(ValueAnimator.REVERSE);
			animation.start();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return imageView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageName = getArguments().getString("IPIC_THUMB_DEST"); // name without app defined extension
		Log.i(tag, "onCreate with Arg(" + imageName + ")");

		// Assigned before the task starts, since doInBackground reads dataSource.
		dataSource = ((GTKApp)AppApplication.getAppContext()).getSelectedCar();

		String png = imageName + ".png";
		String json = imageName + ".json";

		LoadIpicTask load = new LoadIpicTask();
		try {
			// Load interaction file; onPostExecute shows it, so the UI thread does not wait here
			load.execute(json, png, Integer.toString(
					getResources().getDisplayMetrics().widthPixels));
		}
		catch (Exception e) {
			Log.e(tag, "Error loading image. " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		Window window = dialog.getWindow();

		// The title feature must be requested before the dialog's content is set; a dim amount of
		// 0.2 gives light background shading.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setDimAmount(0.200000f);

		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			String imageName = getArguments().getString("IPIC_THUMB_DEST");

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// The overlay gets this fragment so a hotspot can dismiss the dialog, and it gets the
			// png name for its tracking events.
			overlay = new IpicOverlayLayout(this, (AppCompatActivity)getActivity(), imageName + ".png");
			overlay.setLayoutParams(lp);
			overlay.setBackgroundResource(R.color.white);

			return overlay;
		}
		catch (Throwable t) {
			// On failure, a TextView with the localized error text replaces the overlay; if even
			// that fails, the throwable's message is shown.
			System.gc();
			t.printStackTrace();

			try {
				Context context = getContext();
				TextView text = new TextView(context);
				text.setText(context.getText(R.string.techErrorOnViewCreate));
				return text;
			} catch (Throwable e) {
				e.printStackTrace();

				TextView text = new TextView(getContext());
				text.setText(t.getMessage());
				return text;
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		// The popup is dismissed only while the overlay is shown, and the zoom and focus are kept
		// for onResume.
		if (overlay.isShown()) {
			overlay.popup.dismiss();
		}

		savedZoom = overlay.currentZoom;
		savedX = overlay.focusX;
		savedY = overlay.focusY;
	}

	/** Zoom state kept between pause and resume
	 */

	private float savedZoom = 0.0f;
	private float savedX = 0.0f;
	private float savedY = 0.0f;


	@Override
	public final void onResume() {
		super.onResume();
		if (data != null) {
			buildImageView();

			// The saved zoom is clamped to the overlay's maxZoom before zoomTo reapplies it at the
			// saved focus.
			overlay.currentZoom = Math.min(savedZoom, overlay.maxZoom);
			overlay.focusX = savedX;
			overlay.focusY = savedY;
			overlay.zoomTo(overlay.currentZoom, overlay.focusX, overlay.focusY);
		}
		Log.i(tag, "onResume()");
	}
}
