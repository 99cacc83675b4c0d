package de.garvatia.gtk;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.GTKCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PackageDownloadTest extends AppTestCase {

    @Test
    public void carTabDownloadFetchesAndUnzipsThePackageAndMyContentShowsItInstalled() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        settle(500);

        RecyclerView carousel = main.findViewById(R.id.autoScrollView);
        CarView car = null;
        for (int i = 0; i < carousel.getChildCount() && car == null; i++) {
            CarView cv = (CarView) carousel.getChildAt(i);
            if ("911".equals(cv.getCarSelectionBean().uniqueName))
                car = cv;
        }
        assertNotNull("911 on the car tab", car);
        tap(carousel, car);
        settle(500);

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WKD Selection");
        assertNotNull("model dialog", dialog);
        dialog.getView().findViewById(R.id.downloadOpenModel).performClick();
        settle(200);
        // mobile data, no Wi-Fi: the app asks, the user accepts
        AlertDialog noWifi = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no-Wi-Fi question", noWifi);
        noWifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        dialog.getView().findViewById(R.id.disclaimerOk).performClick();

        DownloadPackage pkg = app().getContentManager().getPackageByName(TEST_PACKAGE);
        long end = System.currentTimeMillis() + 20000;
        while (!pkg.isCompleted() && System.currentTimeMillis() < end)
            settle(200);
        settle(1000);

        assertEquals(2, tabs.getSelectedTabPosition());
        RecyclerView list = main.findViewById(R.id.contentList);
        assertEquals(1, list.getChildCount());
        GTKCardView card = (GTKCardView) list.getChildAt(0);
        assertEquals(TEST_PACKAGE, card.getUniqueId());
        assertEquals(GTKCardView.Availability.AVAILABLE, card.getAvailability());
        assertTrue(pkg.isCompleted());
    }

    private static void tap(View parent, View child) {
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
