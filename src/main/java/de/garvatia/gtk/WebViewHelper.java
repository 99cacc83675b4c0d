package de.garvatia.gtk;

import android.webkit.WebView;

/**
 * Fixes up a WebView once a page has finished loading.
 */
public final class WebViewHelper {

    /**
     * Lays the WebView out again, so a WebView sized to its content (list rows, tip cards, dialogs)
     * takes the size of the page that has just loaded.
     */
    public static void onPageLoaded(WebView view) {
        view.requestLayout();
    }
}
