/*
 * Covers the app's start. The cases are a first start that fetches the catalogue, view links that
 * choose the catalogue URL, a normal start from the stored catalogue, an upgrade that forces a
 * refetch, an offline first start with a retry dialog, and the usage-data consent dialog. Two more
 * are starts whose catalogue or legal package cannot be loaded. Most cases launch LaunchActivity,
 * settle and take the main screen from the next started intent, with restartApp between runs when
 * a second start is checked. The stored fetch time pg.lastpibupdate shows whether a start fetched
 * the catalogue.
 */
package de.garvatia.gtk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.ContentPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartFetchesTheCatalogueAndOpensTheMainScreenWithItsTabs() throws Exception {
        // The fonts are already loaded before any activity is built.
        assertTrue(GTKApp.isFirstStart());
        assertNotNull(GTKApp.Fonts.regularTypeface);

        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(3000);

        MCPActivity main = startNext(MCPActivity.class);
        settle(1000);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The main screen needs at least three tabs, and the fetched catalogue holds exactly one
        // package.
        assertTrue(tabs.getTabCount() >= 3);
        assertEquals(1, app().getContentManager().getPackageList().size());
    }

    @Test
    public void viewLinkLoadsOnlyACatalogueOfTheAppsOwnServer() {
        // A link naming another server leaves the catalogue URL at pib_cn_17_ios.json. A link
        // naming cn-content.example switches it to the given file.
        Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("gtk://catalogue?server=elsewhere.example&file=p/pib_cn_notices.json"));
        Robolectric.buildActivity(MCPActivity.class, elsewhere).setup();
        assertEquals("https://cn-content.example/p/pib_cn_17_ios.json", ContentPackageManager.getPibUrl());

        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("gtk://catalogue?server=cn-content.example&file=p/pib_cn_notices.json"));
        Robolectric.buildActivity(MCPActivity.class, own).setup();
        assertEquals("https://cn-content.example/p/pib_cn_notices.json", ContentPackageManager.getPibUrl());
    }

    @Test
    public void normalStartOpensTheMainScreenFromTheStoredCatalogue() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        startNext(MCPActivity.class);
        // The first start's fetch time is recorded here. The second start must leave it unchanged,
        // showing the catalogue came from storage.
        long fetched = PreferenceStore.getInstance().getLong("pg.lastpibupdate");
        restartApp();

        assertFalse(GTKApp.isFirstStart());
        assertFalse(GTKApp.isUpgraded());
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1000);
        startNext(MCPActivity.class);
        assertEquals(fetched, PreferenceStore.getInstance().getLong("pg.lastpibupdate"));
        assertEquals(1, app().getContentManager().getPackageList().size());
    }

    @Test
    public void upgradeFetchesTheCatalogueBeforeTheMainScreenOpens() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        startNext(MCPActivity.class);
        // A stored code version of 2017 and a fetch time 120000 ms back make the restart count as
        // upgraded and set PIC-SERVICE-REFETCH.
        PreferenceStore.getInstance().setCodeVersion(2017);
        PreferenceStore.getInstance().getEditor().putLong("pg.lastpibupdate", System.currentTimeMillis() - 120000).commit();
        restartApp();

        assertTrue(GTKApp.isUpgraded());
        assertTrue(PreferenceStore.getInstance().getBoolean("PIC-SERVICE-REFETCH", false));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        startNext(MCPActivity.class);
        // The fetch time must now fall within the last 60000 ms, so the upgrade launch fetched the
        // catalogue again.
        assertTrue(PreferenceStore.getInstance().getLong("pg.lastpibupdate") > System.currentTimeMillis() - 60000);
    }

    @Test
    public void offlineFirstStartShowsTheErrorDialogAndRetriesOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network, the launch must show the dialog ending in the no-internet text.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(300);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.message);
        assertTrue(message.getText().toString().endsWith(app().getString(R.string.no_internet_body)));

        // Mobile data is restored before the retry button is pressed. The test then waits up to
        // 10000 ms for an activity start and checks the dialog closed.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        dialog.findViewById(R.id.button).performClick();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        assertFalse(dialog.isShowing());
        startNext(MCPActivity.class);
        assertEquals(1, app().getContentManager().getPackageList().size());
    }

    @Test
    public void firstStartAsksForUsageDataConsentAndStoresTheChoice() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        settle(300);

        DialogFragment privacy = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PRIVACY_DIALOG");
        CheckBox agree = privacy.getDialog().findViewById(R.id.privacyAgreeCheckBox);
        // The consent box starts checked. One click unchecks it, so OK stores sharing-check as
        // false and removes the dialog.
        assertTrue(agree.isChecked());
        agree.performClick();
        privacy.getDialog().findViewById(R.id.privacyOkayTextView).performClick();
        settle(300);

        assertFalse(PreferenceStore.getInstance().getBoolean("sharing-check", true));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PRIVACY_DIALOG"));
    }

    /** A legal package that cannot be fetched counts as a failed start: after ten tries the app opens once. */
    @Test
    public void missingLegalPackageOpensTheMainScreenOnceAfterTheRetries() throws Exception {
        failingFirstStart("http://cn-content.example/p/pib_cn_legal_missing.json");
        // A failed start records no catalogue fetch, so pg.lastpibupdate stays 0.
        assertEquals(0, PreferenceStore.getInstance().getLong("pg.lastpibupdate"));
        // the version of the legal package that never arrived is not taken as installed
        assertEquals("0", PreferenceStore.getInstance().getString("pg.legalPackageVersion", "0"));
    }

    @Test
    public void unreadableCatalogueOpensTheMainScreenOnceAfterTheRetries() throws Exception {
        failingFirstStart("http://cn-content.example/p/packages/911-2019/dm/start.html");
    }

    /**
     * customPibUrl points the catalogue at the given address. The test waits up to 15000 ms for
     * the main screen to be started, then asserts no further activity start follows it.
     */
    private void failingFirstStart(String catalogue) throws Exception {
        ContentPackageManager.customPibUrl = catalogue;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
        startNext(MCPActivity.class);
        settle(1500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
