/*
 * Drives the main screen under the large-landscape qualifier. It installs the package, selects the
 * second tab and taps the first car of the carousel. It checks that the dialog found under the tag
 * "WKD Selection" shows that car's display name, then dismisses the dialog. It then selects the
 * third tab and checks that My Content is laid out by a GridLayoutManager. Finally it clicks the
 * first card, which must be AVAILABLE, and expects the screen to return to the first tab and show
 * the content layout.
 */
package de.garvatia.gtk;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.GTKCardView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tablet form of the main screen: a horizontal car carousel and My Content as a grid. */
@Config(qualifiers = "sw720dp-land")
public class TabletMainScreenTest extends AppTestCase {

    @Test
    public void tabletCarouselShowsTheModelDialogAndMyContentGridOpensThePackage() throws Exception {
        MCPActivity main = installTestPackage();
        assertTrue(GTKApp.isTablet());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        settle(500);
        RecyclerView carousel = main.findViewById(R.id.autoScrollView);
        CarView car = (CarView) carousel.getChildAt(0);
        // The touch point is the centre of the car view in the carousel's own coordinates, because
        // getX and getY are relative to the parent that receives the events.
        float x = car.getX() + car.getWidth() / 2f, y = car.getY() + car.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event 50 ms later at the same point, with no move in
        // between, so the carousel sees a short tap rather than a drag.
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(500);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WKD Selection")).getView();
        assertEquals(car.getCarSelectionBean().displayName, ((TextView) dialog.findViewById(R.id.textViewModel)).getText().toString());
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("WKD Selection")).dismiss();
        settle(300);

        tabs.getTabAt(2).select();
        settle(500);
        RecyclerView grid = main.findViewById(R.id.contentList);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        GTKCardView card = grid.getChildAt(0).findViewById(R.id.card);
        assertEquals(GTKCardView.Availability.AVAILABLE, card.getAvailability());
        card.performClick();
        settle(1000);
        // Opening a package from the grid is expected to switch back to tab 0 and make
        // withContentLayout visible.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.withContentLayout).getVisibility());
    }
}
