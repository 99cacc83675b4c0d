/*
 * Tests the imprint on phone and tablet. openImprint goes from the launcher to the main screen's
 * pager page 2 and clicks the imprint text; the phone then shows the imprint inline, while the
 * tablet shows it in a fragment tagged Imprint. On both, the legal text switches the WebView
 * between the imprint and the licence page, and the privacy text opens the privacy dialog. On a
 * tablet that also removes the Imprint fragment.
 */
package de.garvatia.gtk;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImprintTest extends AppTestCase {

    @Test
    public void phoneImprintTogglesToTheLicencesAndOpensThePrivacyDialog() throws Exception {
        MCPActivity main = openImprint();
        WebView page = main.findViewById(R.id.imprintWebView);
        TextView legal = main.findViewById(R.id.imprintLegalTextView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/legal_imprint_cn.html"));

        // The same view toggles: its first click loads the licences and relabels it with the
        // simpleBack string, and the second click returns to the imprint.
        legal.performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/legal_licenses_android.html"));
        assertEquals(main.getString(R.string.simpleBack), legal.getText().toString());
        legal.performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/legal_imprint_cn.html"));

        main.findViewById(R.id.imprintPrivacyTextView).performClick();
        settle(300);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PRIVACY_DIALOG"));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletImprintDialogShowsTheLicencesAndHandsOverToThePrivacyDialog() throws Exception {
        MCPActivity main = openImprint();
        // On a tablet the imprint is a fragment found by its tag, and its views are read through
        // getView().
        TabletImprintFragment imprint = (TabletImprintFragment) main.getSupportFragmentManager().findFragmentByTag("Imprint");
        View view = imprint.getView();
        WebView page = view.findViewById(R.id.newImprintWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/legal_imprint_cn.html"));

        view.findViewById(R.id.imprintLegalTextView).performClick();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/legal_licenses_android.html"));

        view.findViewById(R.id.imprintPrivacyTextView).performClick();
        settle(300);
        // Once the privacy dialog is shown, the Imprint fragment is gone.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Imprint"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PRIVACY_DIALOG"));
    }

    private static MCPActivity openImprint() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        settle(300);
        main.findViewById(R.id.impressumText).performClick();
        settle(300);
        return main;
    }
}
