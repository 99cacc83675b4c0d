/*
 * Application subclass that, at process start, sets up the shared singletons, detects a first
 * start or an upgrade from stored version values, loads the typefaces and configures CuiStyle. The
 * app variant is derived once from the package name and cached in static fields. The language
 * code, locale suffix, understandings URL, locale and font set are all chosen from that variant.
 * The selected car is a ContentStore taken from a static cache keyed by car id, and its id is kept
 * in the "pg.selectedCar" preference so getSelectedCar can restore it. The static getters read
 * appContext, so they assume it is set before their first call.
 */
package de.garvatia.gtk;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import de.garvatia.AppApplication;
import de.garvatia.cui.CuiStyle;
import de.garvatia.gtk.bookmarks.BookmarksManager;
import de.garvatia.gtk.cache.BitmapCache;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.notification.NotificationManager;
import de.garvatia.gtk.util.StorageManager;

import java.util.HashMap;
import java.util.Locale;

public class GTKApp extends AppApplication {

    /**
     * Written once in onCreate and read through isFirstStart; it reads false until onCreate has
     * run.
     */
    private static boolean firstStart;
    /**
     * Only ever set to true, in onCreate, when the stored version code is non-negative and lower
     * than the current versionCode.
     */
    private static boolean upgraded;
    /**
     * onCreate sets it to true only for the first four package names in its switch; every other
     * package leaves it false.
     */
    public static boolean garvatiaBuild;
    /**
     * Filled lazily by getAppVariant. For a package name not listed there it stays null, so the
     * lookup is repeated on every call.
     */
    private static String appVariant = null;
    /**
     * Boxed so that null means "not computed yet". Once set it is never recomputed, so an unknown
     * variant at first call is cached as false for good.
     */
    private static Boolean chinaVersionCache = null;
    //Stores cached by car id
    private static HashMap<String, ContentStore> carCache = new HashMap<String, ContentStore>();
    private ContentPackageManager contentManager = null;

    /**
     * Null means no car is selected, and getSelectedCar then tries the saved id again.
     */
    private ContentStore selectedCar = null;

    /**
     * Filled by onCreate; every field is null until then, so code reading these fonts earlier gets
     * null.
     */
    public static final class Fonts {
        public static Typeface boldTypeface = null;
        public static Typeface boldItalicTypeface = null;
        public static Typeface italicTypeface = null;
        public static Typeface regularTypeface = null;
        public static Typeface thinTypeface = null;
        public static Typeface thinItalicTypeface = null;
    }

    public static boolean isFirstStart() {
        return firstStart;
    }

    public static boolean isGarvatiaVariant() {
        return garvatiaBuild;
    }

    /**
     * Any variant other than China counts as standard, including an unrecognised package name.
     */
    public static boolean isStandardVariant() {
        return !isChinaVersion();
    }

    /**
     * True from xhdpi on, where the "@2x" thumbnails and the larger pictures are used.
     */
    public static boolean isHighResolution() {
        return appContext.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    /**
     * Will return true if the app has been upgraded since the last stored version code.
     *
     * @return True if upgraded.
     */
    public static boolean isUpgraded() {
        return upgraded;
    }

    public static boolean isChinaVersion(){
        // getAppVariant may return null here, and equals then yields false instead of throwing.
        if (chinaVersionCache==null)
            chinaVersionCache = new Boolean("VERSION_CHINA".equals(getAppVariant()));

        return chinaVersionCache;
    }

    private static String getAppVariant() {
        if (appVariant == null) {
            // Each variant has two or three accepted package names, so builds under different
            // package ids resolve to the same variant.
            String packageName = appContext.getPackageName();
            if (packageName != null) {
                switch (packageName) {
                    case "de.garvatia.gtk":
                    case "com.porsche.enus.goodtoknow":
                        appVariant = "VERSION_USA";
                        break;
                    case "de.garvatia.gtk.de":
                    case "com.porsche.de.goodtoknow":
                        appVariant = "VERSION_GERMAN";
                        break;
                    case "de.garvatia.gtk.en":
                    case "com.porsche.engb.goodtoknow":
                        appVariant = "VERSION_INTERNATIONAL";
                        break;
                    case "de.garvatia.gtk.cn":
                    case "com.porsche.cn.gutzuwissen":
                    case "com.porsche.cn.goodtoknow":
                        appVariant = "VERSION_CHINA";
                        break;
                }
            }
        }
        return appVariant;
    }

    public static String getLanguageCode() {
        if (getAppVariant() != null) {
            // getAppVariant fills appVariant as a side effect, so after the null check the switch
            // can read the field directly.
            switch (appVariant) {
                case "VERSION_GERMAN":
                    return "de";
                case "VERSION_USA":
                    return "us";
                case "VERSION_INTERNATIONAL":
                    return "en";
                case "VERSION_CHINA":
                    return "cn";
            }
        }
        // An unknown variant yields null, so callers must handle a missing language code.
        return null;
    }

    public static String getLocaleSuffix() {
        if (getAppVariant() != null) {
            switch (appVariant) {
                case "VERSION_GERMAN":
                    return "_de_";
                case "VERSION_USA":
                    return "_us_";
                case "VERSION_INTERNATIONAL":
                    return "_en_";
                case "VERSION_CHINA":
                    return "_cn_";
            }
        }
        return null;
    }

    public static String getUnderstandingsUrl() {
        if (getAppVariant() != null) {
            switch (appVariant) {
                case "VERSION_GERMAN":
                    return "http://content-host.example/p/psa/hardwords/de/understandings_de.json";
                case "VERSION_USA":
                    return "http://content-host.example/p/psa/hardwords/us/understandings_us.json";
                case "VERSION_INTERNATIONAL":
                    return "http://content-host.example/p/psa/hardwords/gb/understandings_gb.json";
                case "VERSION_CHINA":
                    return "http://content-host.example/p/psa/hardwords/cn/understandings_cn.json";
            }
        }
        // An unknown variant falls back to the German file instead of null.
        return "http://content-host.example/p/psa/hardwords/de/understandings_de.json";
    }

    public static Locale getLocale() {
        if (getAppVariant() != null) {
            switch (appVariant) {
                case "VERSION_GERMAN":
                    return Locale.GERMANY;
                case "VERSION_USA":
                    return Locale.US;
                case "VERSION_INTERNATIONAL":
                    return Locale.ENGLISH;
                case "VERSION_CHINA":
                    return Locale.SIMPLIFIED_CHINESE;
            }
        }
        // Falls back to Locale.ENGLISH, unlike getLanguageCode and getLocaleSuffix, which return
        // null for an unknown variant.
        return Locale.ENGLISH;
    }

    /**
     * Selects the store of the given car and remembers the car id.
     * It may end up null when the car's package is unknown or not usable.
     */
    public final void setSelectedCar(String carId) {
        // carId must not be null, because equals is called on it. An empty id clears the
        // selection.
        if (!carId.equals("")) {
            // If the same car is already selected, the lookup is skipped and the existing store
            // instance is kept.
            if ((selectedCar == null || !selectedCar.contentId.equals(carId))) {
                final DownloadPackage packageByName = getContentManager().getPackageByName(carId);
                // A car is selected and saved only when its package is known and
                // isMovieZipMissing() returns true. Otherwise the selection is cleared and the
                // saved id is left unchanged.
                if (packageByName != null && packageByName.isMovieZipMissing()) {
                    PreferenceStore.getInstance().putString("pg.selectedCar", carId);
                    // Reusing the cached store means that selecting the same id again, even after
                    // clearing, returns the same instance.
                    if (!carCache.containsKey(carId)) carCache.put(carId, new ContentStore(carId));
                    selectedCar = carCache.get(carId);
                } else {
                    selectedCar = null;
                }
            }
        } else {
            selectedCar = null;
        }
    }

    /**
     * Returns the selected store, loading the remembered car if none is selected yet.
     *
     * @return the selected store or null
     */
    public final ContentStore getSelectedCar() {
        // A null selection is reloaded from preferences on every call, so after setSelectedCar clears
        // it, the next read may bring back the previously saved car.
        if (this.selectedCar == null) {
            this.selectedCar = loadSavedCar();
        }
        return this.selectedCar;
    }

    /**
     * This loads the car which is remembered by the user
     *
     * @return the remembered store or null
     */
    public final ContentStore loadSavedCar() {
        // The empty default stands for "nothing saved". getPackageByName is still called with it,
        // and the empty check only follows.
        final String savedCarId = PreferenceStore.getInstance().getString("pg.selectedCar", "");
        final DownloadPackage packageByName = getContentManager().getPackageByName(savedCarId);
        // Uses the same acceptance rule as setSelectedCar, so a saved id whose package no longer
        // passes yields null.
        if (packageByName != null && packageByName.isMovieZipMissing()) {
            if (!savedCarId.equals("")) {
                if (!carCache.containsKey(savedCarId))
                    carCache.put(savedCarId, new ContentStore(savedCarId));
                return carCache.get(savedCarId);
            }
        }
        return null;
    }

    public final ContentPackageManager getContentManager() {
        // Lazily taken from the ContentPackageManager singleton, so ContentPackageManager.init
        // must have run first; onCreate does that.
        if (contentManager == null) {
            contentManager = ContentPackageManager.getInstance();
        }
        return contentManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before PreferenceStore.getInstance() below, which relies on the instance being
        // created with the context.
        PreferenceStore.getInstanceWithContext(appContext);
        StorageManager.init(appContext);
        ContentPackageManager.init(appContext);
        BitmapCache.getInstance(appContext);
        BookmarksManager.getInstance(appContext);
        NotificationManager.getOrCreateInstance();

        PreferenceStore store = PreferenceStore.getInstance();

        String packageName = appContext.getPackageName();
        if (packageName != null) {
            switch (packageName) {
                case "de.garvatia.gtk":
                case "de.garvatia.gtk.de":
                case "de.garvatia.gtk.en":
                case "de.garvatia.gtk.cn":
                    garvatiaBuild = true;
                    break;
            }
        }

        //First start detection
        boolean isInitialStart = false;
        // First start is detected by the presence of the "isInitialStart" key. Removing it and
        // committing synchronously means only this launch counts as first, even if the process
        // dies soon after.
        if (store.prefs.contains("isInitialStart")) {
            SharedPreferences.Editor editor = store.prefs.edit();
            editor.remove("isInitialStart");
            editor.commit();
            isInitialStart = true;
        }

        firstStart = isInitialStart;
        if (isInitialStart) {
            //Mark download packages pending during the initial setup
            NotificationManager.getInstance().downloadsPending = true;
            // On first start the current version is stored at once. The next launch then sees an
            // equal code and does not count as an upgrade.
            if (versionName != null) {
                store.putString("lastVersion", versionName);
                store.setCodeVersion(versionCode);
            }
        } else {
            NotificationManager.getInstance().downloadsPending = false;

            try {
                //Ensure the pib is refetched when updating from an old version code
                if (store.getCodeVersion() <= 2017) {
                    // The flag is set only for a stored code of 2017 or lower.
                    store.setPicServiceRefetch(true);
                }

                //Not first start but app may be updated
                if (versionName != null) {
                    try {
                        final int codeVersion = store.getCodeVersion();
                        // Example: a stored 1500 with versionCode 1600 marks an upgrade. A stored
                        // 1600 does not, and neither does any negative stored value.
                        if (codeVersion >= 0 && codeVersion < versionCode) {
                            upgraded = true;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    //Remember the last version name
                    store.putString("lastVersion", versionName);
                    //Upgrades are detected by the version code
                    store.setCodeVersion(versionCode);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // The China variant reuses one file for both bold styles, one for regular and italic, and
        // one for both thin styles.
        if (isChinaVersion()) {
            Fonts.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");
            Fonts.boldItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");
            Fonts.italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
            Fonts.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
            Fonts.thinTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheFranklinGothicCond.ttf");
            Fonts.thinItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheFranklinGothicCond.ttf");
        } else {
            Fonts.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-Bold.otf");
            Fonts.boldItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-BoldItalic.otf");
            Fonts.italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-Italic.otf");
            Fonts.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-Regular.otf");
            Fonts.thinTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-Thin.otf");
            Fonts.thinItalicTypeface = Typeface.createFromAsset(getAssets(), "fonts/PorscheNext-ThinItalic.otf");
        }

        // Tablets get a lower minimum width ratio (0.45) than phones (0.8).
        CuiStyle.setMinWidthRatio(isTablet() ? 0.45f : 0.8f);
        CuiStyle.setCompactScale();
        // Must follow the font loading above, since it passes the Fonts.regularTypeface just
        // loaded.
        CuiStyle.setTypeface(Fonts.regularTypeface);
        // The value comes from the "pg.psabackend.url" preference, and the backend URL is only overridden
        // when that value is non-empty.
        String backendUrl = store.getString("pg.psabackend.url", "");
        if (backendUrl != null && backendUrl.length() > 0) {
            CuiStyle.setBackendUrl(backendUrl);
        }


    }
}
