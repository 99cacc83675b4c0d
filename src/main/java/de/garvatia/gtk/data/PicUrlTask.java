/*
 * For each VIN, fetches an XML picture list and downloads into a per-VIN folder the
 * high-resolution image of each view and the normal image whose size matches the screen.
 * onPreExecute prepares the cache folder and the parser before doInBackground runs. onPostExecute
 * then hands the listener one entry per VIN, either the folder path or "ERROR". The first VIN can
 * also be stored as a preference once any of its normal images exists.
 */
package de.garvatia.gtk.data;

import android.os.AsyncTask;
import android.util.Xml;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieve picture info and download bitmaps if required
 */
public final class PicUrlTask extends AsyncTask<String, Void, String[]> {

    /**
     * One parser serves every VIN; setInput resets it for each response.
     */
    private final XmlPullParser parser = Xml.newPullParser();
    // We don't use namespaces
    private static final String NAMESPACE = null;

    private ResultListener listener;

    /**
     * Folder for downloaded pictures
     */
    private File cacheDir;

    /**
     * If turned on, existing images are deleted and downloaded again
     */
    private boolean forceRefresh;

    /**
     * If set, the first VIN is stored under this key once images are present
     */
    private String prefKey = null;

    /**
     * No listener and no preference key, so results are neither reported nor stored.
     */
    public PicUrlTask() {

    }

    public PicUrlTask(ResultListener lis, String prefKey) {
        this.listener = lis;
        this.prefKey = prefKey;
    }

    /**
     * Fetch the picture list of each VIN and download missing images
     */
    private String[] downloadImages(final String... vins) {
        // Normal images are taken only from pictures whose size attribute equals this value.
        String view = GTKApp.isHighResolution() ? "3" : "2";
        String url;
        // Each entry holds the VIN's folder path, or "ERROR" when the fetch returns null or empty
        // text; a parse failure still leaves the folder path.
        String[] res = new String[vins.length];
        boolean shouldSetPref = false;

        for (int i = 0; i < vins.length; i++) {
            url = "https://picserv.example/picserv/image-urls-vin-api/v1/" + vins[i];

            // Instead of streaming we will get some XML
            String imgInfo = HttpUtils.fetchText(url);

            if (imgInfo != null && imgInfo.length() > 0) {

                File cacheVin = new File(cacheDir.getAbsolutePath(), vins[i]);

                res[i] = cacheVin.getAbsolutePath();

                if (!cacheVin.exists()) {
                    cacheVin.mkdirs();
                }

                try {

                    parser.setInput(new StringReader(imgInfo));
                    parser.nextTag();
                    // A root element other than Vin throws, the exception is logged, and the loop
                    // moves on to the next VIN.
                    parser.require(XmlPullParser.START_TAG, NAMESPACE, "Vin");
                    String lastView = "";
                    // Assumes a flat list of picture elements under Vin. nextTag() skips the white
                    // space between them and, after each one, moves to its end tag.
                    while (parser.nextTag() != XmlPullParser.END_TAG) {
                        // Elements other than picture are passed over by the same nextTag call
                        // below.
                        if (parser.getName().equals("picture")) {

                            String size = parser.getAttributeValue(NAMESPACE, "size");
                            String vinView = parser.getAttributeValue(NAMESPACE, "view");

                            File hi;

                            // Download hires
                            if (size.equals("5")) {
                                hi = new File(cacheVin.getAbsolutePath() + File.separator + vinView + "_hires.jpeg");

                                if (forceRefresh && hi.exists()) {
                                    hi.delete();
                                }

                                if (!hi.exists()) {
                                    HttpUtils.downloadBitmap(parser.getAttributeValue(NAMESPACE, "uri"), hi);
                                }

                                // Download normal
                            } else if (size.equalsIgnoreCase(view) && !lastView.equals(vinView)) {
                                hi = new File(cacheVin.getAbsolutePath() + File.separator + vinView + ".jpeg");
                                if (forceRefresh && hi.exists()) {
                                    hi.delete();
                                }

                                if (!hi.exists()) {
                                    HttpUtils.downloadBitmap(parser.getAttributeValue(NAMESPACE, "uri"), hi);
                                    // Set once a normal image exists or was downloaded. It is
                                    // never reset between VINs, but it is only checked for the
                                    // first VIN.
                                    if (!shouldSetPref) {
                                        shouldSetPref = true;
                                    }
                                } else if (!shouldSetPref) {
                                    shouldSetPref = true;
                                }

                                lastView = vinView;
                            }

                        }

                        parser.nextTag();
                    }

                    // Only the first VIN is stored, and only when a preference key was given.
                    if (i == 0 && prefKey != null && shouldSetPref) {
                        PreferenceStore.getInstance().setUserFin(prefKey, vins[i]);
                    }


                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                res[i] = "ERROR";
            }
        }

        return res;
    }

    @Override
    protected final String[] doInBackground(final String[] vins) {
        return downloadImages(vins);
    }

    @Override
    protected final void onPostExecute(final String[] s) {
        try {
            if (listener != null) {
                listener.onUrlsReady(s);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected final void onPreExecute() {
        try {
            // Runs before doInBackground, so cacheDir is set before any download. mkdir creates
            // only the last folder level.
            cacheDir = StorageManager.getInstance().getPictureServiceDir();

            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Creates a task that always downloads the images again
     */
    public PicUrlTask(byte forceRefresh) {
        // The argument's value is ignored. Listener and prefKey stay null, so results are not
        // reported and no VIN is stored.
        this.forceRefresh = true;
    }
}
