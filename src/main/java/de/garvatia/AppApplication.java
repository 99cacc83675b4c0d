/*
 * Keeps process-wide app and device facts in static fields and offers static helpers for keyboard,
 * screen and network queries. onCreate fills appContext, androidId, versionName, versionCode and
 * deviceName when the process starts, so every static helper that reads appContext needs onCreate
 * to have run first. Tablet and seven-inch answers come from boolean resources that are read once
 * and then cached for the life of the process. Network answers go through a ConnectivityManager
 * that is fetched on first use and kept per instance.
 */
package de.garvatia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.porsche.cn.goodtoknow.R;

public class AppApplication extends Application {

    /**
     * Set in onCreate and null before then; hideKeyboard, showKeyboard, isTablet, is7Inch and
     * isRoaming all dereference it.
     */
    protected static Context appContext;
    public static String versionName;
    public static int versionCode;
    public static String androidId;
    public static String deviceName;
    public static String deviceModel;

    private static boolean landscapeLocked;
    /**
     * Null means the resource has not been read yet; once read, the value is kept, so a later
     * configuration change does not refresh it.
     */
    private static Boolean isTabletCache = null;
    private static Boolean is7InchCache = null;

    private Boolean roamingCache = null;
    private Boolean networkCache = null;
    private Boolean unusedCache = null;
    private ConnectivityManager connectivityManager = null;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Upper-cases only the first character and leaves the rest as given, so "abc z5" becomes "Abc
     * z5"; a null or empty string gives an empty string.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void hideKeyboard(IBinder appToken) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(appToken, 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Compares raw pixel sizes, so a square display counts as not landscape.
     */
    public static boolean isLandscape(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels > dm.heightPixels;
    }

    public static void lockOrientation() {
        landscapeLocked = true;
    }

    public static void unlockOrientation() {
        landscapeLocked = false;
    }

    public static boolean isTablet() {
        if (isTabletCache == null) {
            isTabletCache = appContext.getResources().getBoolean(R.bool.isTablet);
        }

        return isTabletCache;
    }

    public static boolean is7Inch() {
        if (is7InchCache == null) {
            is7InchCache = appContext.getResources().getBoolean(R.bool.is7Inch);
        }
        return is7InchCache;
    }

    /**
     * Masks out the size bits of screenLayout; the size constants grow with screen size, so the >=
     * test is true for both large and extra-large screens.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Asks the telephony service once per instance and returns the stored answer on every later
     * call, so a roaming change while the app runs is not picked up.
     */
    public final Boolean isRoaming() {
        if (roamingCache == null) {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns true if the user is considered roaming on the current network, for GSM purposes.
            roamingCache = telephonyManager.isNetworkRoaming();
        }
        return roamingCache;
    }

    /**
     * Fetches the connectivity service on first use and shares it with isNetworkConnected; returns
     * false when either the service or the Wi-Fi info is unavailable.
     */
    public final boolean isWifiConnected() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (this.connectivityManager != null) {
            NetworkInfo wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                return wifiInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Checks whichever network is currently active rather than Wi-Fi alone; with no active network
     * the result is false.
     */
    public final boolean isNetworkConnected() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                return activeNetInfo.isConnected();
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        AppApplication.androidId = android.provider.Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // If the app's own package cannot be found, versionName stays null and versionCode stays
        // 0.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            AppApplication.versionName = pInfo.versionName;
            AppApplication.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the maker name when the model already starts with it: maker "abc" with
        // model "abc Z5" gives "Abc Z5", and with model "Z5" it also gives "Abc Z5".
        AppApplication.deviceName = model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;

        android.util.Log.w("App", "onCreate");
    }

    @Override
    public void onTerminate() {
        try {
            super.onTerminate();

            android.util.Log.w("App", "onTerminate");
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

}
