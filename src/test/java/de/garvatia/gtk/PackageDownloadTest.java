/*
 * Follows a car package from the catalogue onto the device. One test downloads through the
 * carousel, the model dialog, the mobile-data warning and the disclaimer. Another forces a failure
 * by pointing the package at an unknown zip. A third checks how the dialog's version entries sort.
 * Waiting polls settle calls against a wall-clock deadline. The assertions then read the package
 * state, its manifest.json file and the single My Content card.
 */
package de.garvatia.gtk;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.model.NumberedItem;
import de.garvatia.gtk.util.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A car package goes from the stand-in catalogue onto the device and shows up on My Content. */
public class PackageDownloadTest extends AppTestCase {

    @Test
    public void downloadFromTheCarTabInstallsThePackageOnMyContent() throws Exception {
        MCPActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        settle(500);
        RecyclerView carousel = main.findViewById(R.id.autoScrollView);
        // car stays null if no 911 is laid out in the carousel.
        CarView car = null;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            CarView cv = (CarView) carousel.getChildAt(i);
            if ("911".equals(cv.getCarSelectionBean().uniqueName))
                car = cv;
        }
        tap(carousel, car);
        settle(500);

        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WKD Selection")).getView();
        // The first click on the download button raises the mobile-data AlertDialog, and the
        // disclaimer's OK follows after it.
        dialog.findViewById(R.id.downloadOpenModel).performClick();
        settle(200);
        // Robolectric's network is mobile data without Wi-Fi: the user accepts the warning
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        dialog.findViewById(R.id.disclaimerOk).performClick();
        DownloadPackage pkg = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // The test polls for up to 20000 ms of wall-clock time, settling 200 ms per round. A final
        // settle lets the UI catch up once the download completes.
        long end = System.currentTimeMillis() + 20000;
        while (!pkg.isCompleted() && System.currentTimeMillis() < end)
            settle(200);
        settle(500);

        assertTrue(pkg.isCompleted());
        assertTrue(new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "manifest.json").isFile());
        // A finished download switches to My Content (tab 2), where the new package's card is
        // AVAILABLE.
        assertEquals(2, tabs.getSelectedTabPosition());
        GTKCardView card = onlyCard(main);
        assertEquals(TEST_PACKAGE, card.getUniqueId());
        assertEquals(GTKCardView.Availability.AVAILABLE, card.getAvailability());
    }

    @Test
    public void downloadThatFailsLeavesThePackageNotInstalled() throws Exception {
        MCPActivity main = launch();
        DownloadPackage pkg = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // contentUrl is private, so reflection swaps in an address whose download must fail.
        Field url = DownloadPackage.class.getDeclaredField("contentUrl");
        url.setAccessible(true);
        url.set(pkg, "http://cn-content.example/p/packages/unknown.zip");
        // as the model dialog's startModelDownload does
        pkg.enqueueDownload(3, DownloadHelper.DownloadType.ContentPackage, -1);
        main.showPackage(TEST_PACKAGE);
        settle(2000);

        // DownloadManager reports STATUS_FAILED. The package is still not completed, has no
        // manifest, and its card stays LOADING.
        assertEquals(DownloadManager.STATUS_FAILED, (int) DownloadHelper.getDownloadStatus(TEST_PACKAGE, DownloadHelper.DownloadType.ContentPackage));
        assertFalse(pkg.isCompleted());
        assertFalse(new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "manifest.json").exists());
        assertEquals(GTKCardView.Availability.LOADING, onlyCard(main).getAvailability());
    }

    @Test
    public void versionEntriesSortByTheirModelYear() {
        // the model dialog's version entries: package, model year, WKD code, label
        List<NumberedItem> items = new ArrayList<>(Arrays.asList(new NumberedItem("a", "2019", "WKD1", null),
                new NumberedItem("b", "2017", "WKD2", null), new NumberedItem("c", "2018", "WKD3", null)));
        // The natural order of NumberedItem puts the model years 2017, 2018 and 2019 first to
        // last, which gives keys b, c and a.
        Collections.sort(items);
        assertEquals("b", items.get(0).key);
        assertEquals("c", items.get(1).key);
        assertEquals("a", items.get(2).key);
    }

    private static MCPActivity launch() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        return startNext(MCPActivity.class);
    }

    /**
     * Fails unless the My Content list has exactly one child, then returns that row's card view.
     */
    private static GTKCardView onlyCard(MCPActivity main) {
        RecyclerView list = main.findViewById(R.id.contentList);
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0).findViewById(R.id.card);
    }
}
