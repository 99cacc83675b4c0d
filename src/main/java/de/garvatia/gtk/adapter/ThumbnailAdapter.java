package de.garvatia.gtk.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.gui.view.GTKCardView;

import java.io.InputStream;

/**
 * Provides relative resource on demand, supplied from the selected car data.<br>
 * <br>
 *         Adapter for a grid view that shows an set of thumbnails. No built channel for selection handling.<br>
 */
public final class ThumbnailAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * May be null; getCount then reports 0 and no thumbnails are loaded.
     */
    private String[] imageNames;

    private int thumbWidth;

    /**
     *
     * @param activity
     * @param imageNames
     * @param thumbWidth Set to 0 to disable forcing this width.
     */
    public ThumbnailAdapter(Activity activity, String[] imageNames, int thumbWidth) {
        this.activity = activity;
        this.imageNames = imageNames;
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.thumbWidth = thumbWidth;
    }

    /**
     * Returns null if the names are null or if opening or decoding fails. Errors are only logged.
     */
    private Bitmap loadThumb(int index) {

        ContentStore store;
        try {
            if(imageNames!=null) {
                store = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
                // The file name is the image name with "thumb.png" appended directly, with no
                // separator; "a/" becomes "a/thumb.png".
                try (InputStream is = store.openContentFile(imageNames[index]
                        + "thumb.png")) { // always png
                    // decode stream into bitmap
                    return BitmapFactory.decodeStream(is);
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {

        return imageNames!=null ? imageNames.length : 0;

    }

    @Override
    public Object getItem(int position) {
        // Throws NullPointerException when imageNames is null, even though getCount reports 0 in
        // that case.
        return imageNames[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // Get layout for view
                convertView = inflater.inflate(R.layout.ipic_thumbnail, null);
            }

            GTKCardView cardView = (GTKCardView) convertView.findViewById(R.id.iPicCard);

            if (this.thumbWidth > 0) {
                // forced size
                cardView.getLayoutParams().width = this.thumbWidth;
                // The height is kept at a 3:2 ratio using integer division. For example, a width
                // of 300 gives 100*2 = 200, and a width of 301 also gives 200.
                cardView.getLayoutParams().height = (this.thumbWidth/3)*2;
            }

            // The thumbnail is decoded on each bind, on the calling thread, and is not cached.
            Bitmap b = loadThumb(position); // erst jetzt bei diesem spezifischen view

            // If loading fails, a recycled view keeps the previous item's background.
            if (b!=null)
                cardView.setBackground(b);

            return convertView;
        } catch (final Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                // show an error text
                Context c = parent.getContext();
                TextView tv = new TextView(c);
                tv.setText(c.getText(R.string.techErrorOnViewCreate));
                return tv;
            } catch (final Throwable s) {
                s.printStackTrace();
                // heavy exception: try to build an empty view without translation
                TextView tv = new TextView(parent.getContext());
                tv.setText(t.getMessage()); // this deserves a non-translatable error message.. fix it at program code.
                return tv;
            }
        }
    }

}
