/*
 * Drives the main screen through Robolectric and checks what its tabs, model dialog, My Content
 * list and Home cards show afterwards. Most tests start from installTestPackage; one starts from a
 * fresh launch. Each action is a click, a tap or a set of hand-built touch events. A settle or
 * settleUntil call follows each action before the assertions read views. The helpers find a
 * carousel entry by its unique name, click a Home card and read which activity it started, and
 * fetch the My Content card while asserting there is exactly one.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.util.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the car carousel and its model dialog, My Content, and Home with its cards. */
public class MainScreenTest extends AppTestCase {

    @Test
    public void installedCarOpensFromTheModelDialogOntoHomeWithItsCards() throws Exception {
        MCPActivity main = installTestPackage();
        // Home was built before there was a car
        assertEquals(View.VISIBLE, main.findViewById(R.id.noContentLayout).getVisibility());
        // Tab 1 holds the car carousel, and settling after selecting it gives the carousel's
        // children time to be laid out before car() scans them.
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        settle(500);
        RecyclerView carousel = main.findViewById(R.id.autoScrollView);
        tap(carousel, car(carousel, "911"));
        settle(500);

        // The model dialog is found by its fragment tag "WKD Selection". With the package
        // installed, its button is expected to read Open rather than a download label.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WKD Selection")).getView();
        assertEquals("911", ((TextView) dialog.findViewById(R.id.textViewModel)).getText().toString());
        TextView button = dialog.findViewById(R.id.downloadOpenModel);
        assertEquals(main.getString(R.string.open), button.getText().toString());
        button.performClick();
        settle(500);

        // Open must dismiss the dialog, switch to tab 0 and put the model name in the action bar
        // title.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WKD Selection"));
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("911", main.getSupportActionBar().getTitle().toString());
        // The content layouts swap: the no-content layout is hidden, and the with-content layout
        // and the search row are shown.
        assertEquals(View.GONE, main.findViewById(R.id.noContentLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.withContentLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.indexSearchLayout).getVisibility());
        assertEquals(main.getString(R.string.connectServiceTitle),
                ((GTKCardView) main.findViewById(R.id.smallHomeBottomRightBtn)).getCaption());
        // Each Home card is clicked in turn. startedBy consumes the recorded start intent, so each
        // assertion sees only the launch caused by that click.
        assertEquals(MovieListAreaActivity.class.getName(), startedBy(main, R.id.smallHomeTopLeftBtn));
        assertEquals(ContentAreaActivity.class.getName(), startedBy(main, R.id.smallHomeTopRightBtn));
        assertEquals(PackageViewActivity.class.getName(), startedBy(main, R.id.smallHomeBottomLeftBtn));
        assertEquals(ConnectServicesPhoneActivity.class.getName(), startedBy(main, R.id.smallHomeBottomRightBtn));
    }

    @Test
    public void myContentOpensThePackageOntoHomeWhoseVoiceButtonStartsTheAssistant() throws Exception {
        MCPActivity main = installTestPackage();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Tab 2 is My Content. It must list exactly one card, and that card must be AVAILABLE
        // before the click brings Home back as tab 0.
        tabs.getTabAt(2).select();
        settle(500);
        GTKCardView card = onlyCard(main);
        assertEquals(GTKCardView.Availability.AVAILABLE, card.getAvailability());
        card.performClick();
        settle(1000);

        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.withContentLayout).getVisibility());
        // the test package has psaSupport
        View voice = main.findViewById(R.id.voiceAssistantButton);
        assertEquals(View.VISIBLE, voice.getVisibility());
        // startNext hands back the started VoiceAssistantActivity, which must not be finishing
        // right after it starts.
        voice.performClick();
        assertFalse(startNext(VoiceAssistantActivity.class).isFinishing());
    }

    @Test
    public void myContentSwipeDeletesThePackage() throws Exception {
        MCPActivity main = installTestPackage();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        settle(500);
        RecyclerView list = main.findViewById(R.id.contentList);
        View row = list.getChildAt(0);
        // A long click reveals the row's delete layout. The swipe below starts only after that
        // layout is checked as visible.
        onlyCard(main).performLongClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.deleteLayout).getVisibility());
        // The swipe goes down at x=700 in the row's vertical middle. Then ten moves of 70 px each
        // run 10 ms apart, ending at x=0 at t+100. The up event follows at t+120, which drags the
        // row across its width to the left.
        long t = SystemClock.uptimeMillis();
        float y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 700 - i * 70, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 0, y, 0));
        // Deleting must remove the package's manifest.json. settleUntil waits up to 20000 ms for
        // both the empty list and the missing file before the assertions repeat them.
        File manifest = new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "manifest.json");
        settleUntil(() -> list.getAdapter().getItemCount() == 0 && !manifest.exists(), 20000);

        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(manifest.exists());
        // The package stays known to the content manager, and its state falls back to
        // PGDownloadStateAvailable.
        DownloadPackage pkg = app().getContentManager().getPackageByName(TEST_PACKAGE);
        assertEquals(DownloadPackage.DownloadState.PGDownloadStateAvailable, pkg.getState());
    }

    @Test
    public void mainScreenRebuiltAfterADownloadNobodyChoseOpensThatCarsCards() throws Exception {
        // The main screen is built from the intent LaunchActivity started, not from a plain
        // intent.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        ActivityController<MCPActivity> first = Robolectric.buildActivity(MCPActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // The download is enqueued directly, without the model dialog, so no car is chosen. The
        // test waits up to 60000 ms for it to complete.
        car.enqueueDownload(car.getAllowedNetwork(), DownloadHelper.DownloadType.ContentPackage, -1);
        settleUntil(car::isCompleted, 60000);
        // Android builds the main screen again from its saved state, as after a configuration change
        Bundle state = new Bundle();
        // Saving state, tearing down the first instance and then calling setup(state) on a new
        // controller reproduces the rebuild.
        first.saveInstanceState(state).pause().stop().destroy();
        MCPActivity main = Robolectric.buildActivity(MCPActivity.class).setup(state).get();
        settle(500);

        // The top-right Home card must open ContentAreaActivity, which shows the rebuilt screen
        // picked up the downloaded car.
        assertEquals(ContentAreaActivity.class.getName(), startedBy(main, R.id.smallHomeTopRightBtn));
    }

    /**
     * Only the carousel's attached children are scanned, so the model must be laid out. Each child
     * is cast to CarView.
     */
    private static CarView car(RecyclerView carousel, String model) {
        for (int i = 0; i < carousel.getChildCount(); i++) {
            CarView cv = (CarView) carousel.getChildAt(i);
            if (model.equals(cv.getCarSelectionBean().uniqueName))
                return cv;
        }
        throw new AssertionError("no " + model + " on the car tab");
    }

    /**
     * Returns the class name of the next started activity, or null when the click started none.
     * Reading it removes it from Robolectric's record.
     */
    private static String startedBy(MCPActivity main, int card) {
        main.findViewById(card).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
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
