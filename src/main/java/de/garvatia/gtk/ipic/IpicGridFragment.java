/*
 * Shows the selected car's interactive pictures as a grid of thumbnails and opens one in an
 * IpicDialogFragment on tap. Thumbnail names come from the targets of the "ipicMain" chapters. On
 * large screens, the thumbnail size and spacings are derived from the screen width. Each tap
 * replaces any earlier dialog tagged IPIC_FRAG and logs a selection event.
 */
package de.garvatia.gtk.ipic;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.BaseTabFragment;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.adapter.ThumbnailAdapter;
import de.garvatia.gtk.data.manifest.ManifestComponent;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants.EventLabel;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;

import android.content.Context;

public final class IpicGridFragment extends BaseTabFragment {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = inflater.inflate(R.layout.main_ipics_grid, container, false);

			final GridView grid = (GridView) view.findViewById(R.id.ipicGrid);
			getGuiController().init(false);

			// Each chapter target loses its first character to become the thumbnail name; the
			// dialog later appends .png and .json to this same base name.
			ManifestComponent.Chapter[] chapters = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().getComponentChapters("ipicMain");
			String[] thumbs = new String[chapters.length];
			for (int i=0; i < chapters.length; i++) {
				String thumb = chapters[i].getTarget();
				thumbs[i] = thumb.substring(1, thumb.length());
			}

			// Zero is passed to ThumbnailAdapter when the screen is not large.
			int thumbnailSize = 0;
			if (AppApplication.isLargeScreen(getActivity())) {

				// determine the (max) thumbnail size which best fits the screen
				DisplayMetrics metrics = getResources().getDisplayMetrics();

				// The width is split into 16 units so that three columns plus four unit-wide gaps
				// fill it. For example, widthPixels 1600 gives a unit of 100 and thumbnails of
				// (1600 - 400) / 3 = 400, with 50-pixel vertical spacing and top and bottom
				// padding.
				int spacingUnit = metrics.widthPixels / 16;
				thumbnailSize = (metrics.widthPixels - (spacingUnit * 4)) / 3;

				// compensate for the horizontal spacings between columns
				grid.setVerticalSpacing(spacingUnit / 2);
				grid.setHorizontalSpacing(spacingUnit);
				grid.setPadding(spacingUnit, spacingUnit / 2, spacingUnit, spacingUnit / 2);
			}

			final ThumbnailAdapter adapter = new ThumbnailAdapter(getActivity(), thumbs, thumbnailSize);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					try {
						DialogFragment newFragment = new IpicDialogFragment();
						Bundle args = new Bundle(2);
						// The adapter item at the tapped position is the thumbnail name, passed as
						// the dialog's only argument.
						args.putString("IPIC_THUMB_DEST", (String)adapter.getItem(position));
						newFragment.setArguments(args);

						FragmentManager fm = getFragmentManager();
						if (fm != null) {
							FragmentTransaction ft = fm.beginTransaction();
							// Removing the earlier fragment in the same transaction keeps at most
							// one picture dialog under this tag.
							Fragment prev = fm.findFragmentByTag("IPIC_FRAG");
							if (prev != null) { ft.remove(prev); }
							newFragment.show(ft, "IPIC_FRAG");
						}

						EventLogger evtLogger = EventLogger.getInstance();
						String packageid = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().contentId;
						
						// The label is JSON-like key/value text wrapped in single quotes, naming
						// the content package and the picture.
						evtLogger.logEvent(EventType.IPIC, 
									TrackingAction.Select, 
									TrackingTarget.IPIC, 
									EventLabel.IPIC,
							"'\"packageid\":\"" + packageid + "\"," +
							 "\"ipicfile\":\"" + args.getString("IPIC_THUMB_DEST") + "\"" +
							"'");
			
						
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
			});

			return view;
		}
		catch (Throwable t) {
			// On failure, a TextView with the error text is returned instead of the grid.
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
	public final void onResume() {
		super.onResume();
		// The title is set again on each resume.
		getGuiController().setTitle(getString(R.string.interactiveGraphics));
	}

}
