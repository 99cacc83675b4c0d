/*
 * Sets ContentPackageManager's static customPibUrl to the notices catalogue and checks how notices
 * are handled. On a later refresh the notices show as alert dialogs, and accepting the update
 * downloads version 2 of the package. On the first catalogue read at start nothing is shown, but
 * the notices' uids are still stored. Shown dialogs are collected through ShadowDialog, and what
 * was recorded is read as text from the notifications preference.
 */
package de.garvatia.gtk.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.DownloadPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notices of the catalogue (stubs/server/www/cn-content.example/p/pib_cn_notices.json). */
public class NoticeTest extends AppTestCase {

    private static final String NOTICES = "http://cn-content.example/p/pib_cn_notices.json";

    @Test
    public void catalogueNoticesShowAndTheAcceptedUpdateDownloadsTheNewVersion() throws Exception {
        // on Home, before the My Content list was ever shown
        installTestPackage();
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        connectWifi();
        // A static field, so the notices URL applies to every later catalogue read in this
        // process.
        ContentPackageManager.customPibUrl = NOTICES;
        // The last catalogue update is set 120000 ms, two minutes, before now, ahead of the
        // refresh.
        PreferenceStore.getInstance().getEditor().putLong("pg.lastpibupdate", System.currentTimeMillis() - 120000).commit();
        // the refresh the splash makes once a day
        app().getContentManager().updatePib(null);
        settleUntil(() -> notices().size() == 2, 5000);

        List<AlertDialog> shown = notices();
        assertEquals(2, shown.size());
        assertEquals("Service notice", shadowOf(shown.get(0)).getTitle().toString());
        assertEquals("Update available", shadowOf(shown.get(1)).getTitle().toString());
        // Both are accepted. The second, "Update available", starts the download that the wait
        // below watches for version 2.
        shown.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown.get(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleUntil(() -> car.version == 2 && car.isCompleted(), 20000);

        assertTrue(car.isCompleted());
        assertEquals(2, car.version);
        String stored = PreferenceStore.getInstance().getString("notifications", "");
        // Each accepted notice is stored by its uid with status "0".
        assertTrue(stored, stored.contains("{\"uid\":\"service-2019-06\",\"status\":\"0\"}"));
        assertTrue(stored, stored.contains("{\"uid\":\"911-2019-v2\",\"status\":\"0\"}"));
    }

    @Test
    public void noticesOfTheFirstCatalogueAreOnlyMarkedAsShown() throws Exception {
        ContentPackageManager.customPibUrl = NOTICES;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        startNext(MCPActivity.class);
        settle(500);

        // No dialog shows at first start, yet both uids are stored.
        assertEquals(0, notices().size());
        String stored = PreferenceStore.getInstance().getString("notifications", "");
        assertTrue(stored, stored.contains("service-2019-06") && stored.contains("911-2019-v2"));
    }

    private static List<AlertDialog> notices() {
        List<AlertDialog> shown = new ArrayList<>();
        // Only dialogs that are still showing count, so dialogs already closed drop out.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                shown.add((AlertDialog) d);
        return shown;
    }
}
