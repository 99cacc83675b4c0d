package de.garvatia.gtk;

import android.webkit.WebView;

/**
 * Prepares a page in a WebView once it has finished loading.
 */
public final class WebViewHelper {

    /**
     * Runs after every page load, pages reached by links included: fits the page to the width of
     * the view, as PracticalTipFragment does with the fixed widths of the tips, so nothing on it
     * runs off the side. Scripts the caller runs afterwards (finish scripts, the scroll to an
     * anchor) see the fitted page.
     */
    public static void onPageLoaded(WebView view) {
        // Appended at the end of head, so this rule follows the page's own rules and wins ties of
        // equal specificity; the script's result is ignored.
        view.evaluateJavascript("document.head.insertAdjacentHTML('beforeend',"
                + " '<style>*{max-width:100%}</style>')", null);
    }
}
