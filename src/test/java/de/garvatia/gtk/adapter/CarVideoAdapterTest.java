/*
 * Opens the main screen through LaunchActivity, selects the carousel tab and reads captions around
 * CarVideoAdapter.startPosition. The model at the start must be "911". Four steps forward must
 * show the first model again, and one step back must show the last model, so the list repeats in
 * both directions.
 */
package de.garvatia.gtk.adapter;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.MCPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The car carousel of the main screen, which seems endless. */
public class CarVideoAdapterTest extends AppTestCase {

    @Test
    public void carCarouselStartsAtTheFirstModelAndRepeatsTheModelsBothWays() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        advance(300);
        RecyclerView carousel = main.findViewById(R.id.autoScrollView);
        int start = CarVideoAdapter.startPosition;
        // the test catalogue's string array lists four models
        String[] models = {caption(carousel, start), caption(carousel, start + 1), caption(carousel, start + 2), caption(carousel, start + 3)};
        assertEquals("911", models[0]);
        // With four models, start + 4 wraps onto start and start - 1 wraps onto start + 3.
        assertEquals(models[0], caption(carousel, start + 4));
        assertEquals(models[3], caption(carousel, start - 1));
    }

    /** The car shown at the carousel's position, once scrolled there. */
    private static String caption(RecyclerView carousel, int position) {
        // Scrolling first makes the layout manager lay out that position, since findViewByPosition
        // only returns views that are currently laid out.
        carousel.scrollToPosition(position);
        advance(100);
        return ((TextView) carousel.getLayoutManager().findViewByPosition(position).findViewById(R.id.caption)).getText().toString();
    }
}
