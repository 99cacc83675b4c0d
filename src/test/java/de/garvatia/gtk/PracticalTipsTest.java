/*
 * Opens the package's useful tips, a PackageViewActivity of type DYK, in three ways: from the
 * content area, directly from intent extras, and with no data at all. It checks the tips list on
 * phone and tablet layouts. openTips takes the list as the last child of the fragment's root.
 * tipHtml reads the HTML each tip card loaded into its WebView and requires the package's dyk
 * folder as the base URL.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.porsche.cn.goodtoknow.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PracticalTipsTest extends AppTestCase {

    /** Opens the tips from the card of the content area; returns their list. */
    private static RecyclerView openTips() throws Exception {
        // Uses ContentAreaTest's openHome and openTableOfContents. Clicking the tips button must
        // finish the content area and start the tips view.
        ContentAreaActivity area = ContentAreaTest.openTableOfContents(ContentAreaTest.openHome());
        area.findViewById(R.id.contentTipsBtn).performClick();
        assertTrue(area.isFinishing());
        PackageViewActivity tips = startNext(PackageViewActivity.class);
        advance(300);
        assertEquals("Useful tips", tips.getSupportActionBar().getTitle());
        ViewGroup root = (ViewGroup) tips.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        // The tips list is the last child of the fragment's root view.
        return (RecyclerView) root.getChildAt(root.getChildCount() - 1);
    }

    private static String tipHtml(View card) {
        // ShadowWebView records the last loadDataWithBaseURL call, and its base URL must end in
        // /911-2019/dyk/.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) card.findViewById(R.id.tipWebView)).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl.endsWith("/911-2019/dyk/"));
        return page.data;
    }

    @Test
    public void tipsShowTheirTextAndTheirDetailsButtonOpensThePage() throws Exception {
        RecyclerView tips = openTips();
        assertEquals(2, tips.getAdapter().getItemCount());
        View first = tips.getChildAt(0);
        assertTrue(tipHtml(first).contains("Warm up"));

        View details = first.findViewById(R.id.tipsDetailsBtn);
        long t = SystemClock.uptimeMillis();
        // A DOWN at (5,5) and an UP 50 ms later make up a tap on the details button, which must
        // open ContentViewActivity with the page dm/start.html.
        details.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        details.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("dm/start.html", startNext(ContentViewActivity.class).contentFile);
    }

    @Test
    public void tipsNamedOnlyInTheExtrasAreShown() throws Exception {
        installTestPackage();
        Bundle data = new Bundle();
        data.putString("type", "DYK");
        data.putString("packageid", TEST_PACKAGE);
        // The data Bundle carries only the type and the package id. The tips folder comes from the
        // separate DYK extra.
        Intent intent = new Intent(app(), PackageViewActivity.class).putExtra("data", data).putExtra("DYK", "dyk");
        PackageViewActivity tips = Robolectric.buildActivity(PackageViewActivity.class, intent).setup().get();
        advance(300);
        ViewGroup root = (ViewGroup) tips.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        assertEquals(2, ((RecyclerView) root.getChildAt(root.getChildCount() - 1)).getAdapter().getItemCount());
    }

    @Test
    public void packageViewWithoutDataGoesBackToTheMainScreen() {
        // With no data extra, the back button must start MCPActivity.
        Robolectric.buildActivity(PackageViewActivity.class).setup().get().onBackPressed();
        assertEquals(MCPActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletShowsTheTipsTwoInARowFromTheFirstOn() throws Exception {
        RecyclerView tips = openTips();
        // On sw720dp-land both tips share a single adapter item, a row holding two cards, so the
        // count is 1 and the row has 2 children.
        assertEquals(1, tips.getAdapter().getItemCount());
        ViewGroup row = (ViewGroup) tips.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertTrue(tipHtml(row.getChildAt(0)).contains("Warm up"));
        assertTrue(tipHtml(row.getChildAt(1)).contains("Light sensor"));
    }
}
