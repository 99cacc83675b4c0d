/*
 * Checks the interactive picture screen. From Home, the bottom-left button opens
 * PackageViewActivity, whose grid lists one picture. That picture opens as a DialogFragment tagged
 * IPIC_FRAG, whose view is an IpicOverlayLayout holding the hotspots. tapHotspot is public and
 * static so it can be reused. It maps a hotspot from picture to view coordinates, sends a down/up
 * touch pair there, and returns the overlay's popup field for the checks.
 */
package de.garvatia.gtk.ipic;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.ContentAreaTest;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.PackageViewActivity;
import de.garvatia.gtk.model.TapRecord;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IpicTest extends AppTestCase {

    /** Taps hotspot i of a shown picture as a finger would; returns the quick action it opened. */
    public static PopupWindow tapHotspot(Fragment picture, int i) {
        IpicOverlayLayout overlay = (IpicOverlayLayout) picture.getView();
        // TapRecord positions are in the picture's own coordinates. The ImageView's image matrix
        // maps them in place to the view point a finger would touch.
        TapRecord dot = overlay.points.get(i);
        float[] p = {dot.position.x, dot.position.y};
        ((ImageView) overlay.getChildAt(0)).getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, which is well under the long-press time, so
        // the overlay sees a tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        // a single tap counts once the double-tap time is over
        advance(600);
        // Read after the wait, because the quick action opens only once the tap counts as single.
        return overlay.popup;
    }

    @Test
    public void gridOpensThePictureWhoseHotspotsShowQuickActionsThatOpenPages() throws Exception {
        MCPActivity home = ContentAreaTest.openHome();
        home.findViewById(R.id.smallHomeBottomLeftBtn).performClick();
        PackageViewActivity pictures = startNext(PackageViewActivity.class);
        advance(300);
        GridView grid = pictures.findViewById(R.id.ipicGrid);
        assertEquals(1, grid.getCount());
        // Grid items are picture paths within the package.
        assertEquals("ipic/dashboard", grid.getItemAtPosition(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        advance(1000);
        DialogFragment picture = (DialogFragment) pictures.getSupportFragmentManager().findFragmentByTag("IPIC_FRAG");
        // Three hotspots: index 2 only gives information, and index 0 links to a page.
        assertEquals(3, ((IpicOverlayLayout) picture.getView()).points.size());

        // a hotspot without a target only tells; its quick action just closes
        PopupWindow info = tapHotspot(picture, 2);
        TextView text = info.getContentView().findViewById(R.id.quickaction_info_text);
        assertEquals("Air vents: adjust with the wheel below each vent.", text.getText().toString());
        text.performClick();
        assertFalse(info.isShowing());
        // Null: the information popup started no activity when tapped.
        assertNull(shadowOf(app()).getNextStartedActivity());

        PopupWindow popup = tapHotspot(picture, 0);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.quickaction_info_text).performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        // The linked hotspot opens its page as a content file in ContentViewActivity and closes
        // its popup.
        assertEquals("dm/cluster.html", page.getStringExtra("CONTENT_FILE"));
        assertFalse(popup.isShowing());
    }
}
