/*
 * Drives the connect services screens on phone and tablet layouts. Most tests reach the screen
 * from the home screen of the installed test package, filter it through the search field, and
 * start a download by clicking a row or card. They then open the downloaded service's table of
 * contents and pages, and finally remove the download with a swipe or a drop. Download progress is
 * read from the ConnectService objects in the package's connectServices array, so service() only
 * works once the package has loaded that array. Two tests cover the sync of the stored service
 * list and the screen shown while that list is missing.
 */
package de.garvatia.gtk;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.GTKCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the static helpers of AppTestCase, such as installTestPackage, startNext, settle,
 * settleUntil, advance and app, so each test can drive the app from its launch.
 */
public class ConnectServicesTest extends AppTestCase {

    @Test
    public void phoneListSearchesDownloadsOpensAPageAndSwipesADownloadOff() throws Exception {
        // The test package holds two services, navigation first, and row index 0 below relies on
        // that order.
        ConnectServicesPhoneActivity screen = open(ConnectServicesPhoneActivity.class);
        RecyclerView rows = screen.findViewById(R.id.connectServiceList);
        assertEquals(Arrays.asList("Navigation", "Remote services"), titles(rows));

        EditText search = screen.findViewById(R.id.connectServiceSearchField);
        search.setText("remote");
        // The count is awaited instead of read at once. The later advance gives the rows time to
        // be laid out, because findViewHolderForAdapterPosition only returns holders for rows that
        // are laid out.
        settleUntil(() -> rows.getAdapter().getItemCount() == 1, 5000);
        advance(100);
        assertEquals(Arrays.asList("Remote services"), titles(rows));
        // While a search text is present, the FAQ button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.faqConnectButton).getVisibility());
        // Clearing the text must bring back both rows, since the clicks below address navigation
        // as row 0.
        search.setText("");
        settleUntil(() -> rows.getAdapter().getItemCount() == 2, 5000);
        advance(100);

        // Looked up before the click so that its isDownloadFinished flag can be polled. The lookup
        // fails with an AssertionError if the package has no service of that name.
        ConnectService navigation = service("navigation");
        // On a service that is not downloaded, this click starts its download. The same click
        // after the download opens the service instead.
        row(rows, 0).findViewById(R.id.contentButtonLayout).performClick();
        // Allows up to 20 seconds for the download. Afterwards the service folder holds
        // BAL/toc.json, and the row shows its arrow in place of the add icon.
        settleUntil(navigation::isDownloadFinished, 20000);
        advance(200);
        assertTrue(new File(navigation.getServiceFolder(), "BAL/toc.json").exists());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.connectServiceImageArrow).getVisibility());

        // a downloaded service opens with its table of contents; a row opens its page at the anchor
        row(rows, 0).findViewById(R.id.contentButtonLayout).performClick();
        // The detail is a second ConnectServicesPhoneActivity, this time showing the table of
        // contents with three entries.
        ConnectServicesPhoneActivity detail = startNext(ConnectServicesPhoneActivity.class);
        ListView toc = detail.findViewById(R.id.connectServiceToc);
        assertEquals(3, toc.getAdapter().getCount());
        // Entry 2 is the routing page, and its URL keeps the #start anchor.
        shadowOf(toc).performItemClick(2);
        SimpleWebViewActivity web = startNext(SimpleWebViewActivity.class);
        WebView page = web.findViewById(R.id.contentWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/navigation/BAL/routing.html#start"));
        // the page has loaded: it is scrolled to the anchor
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("getElementById(\"start\")"));

        // The list screen stays alive under the detail screens, so its FAQ button can still be
        // clicked and starts the phone FAQ activity.
        screen.findViewById(R.id.faqConnectButton).performClick();
        startNext(ConnectFAQPhoneActivity.class);

        // The swipe on the downloaded row deletes its folder. The row then falls back to the add
        // icon, and isDownloadFinished turns false.
        swipeLeft(rows, row(rows, 0));
        settleUntil(() -> !navigation.getServiceFolder().exists(), 5000);
        assertFalse(navigation.isDownloadFinished());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.connectServiceImageAdd).getVisibility());
    }

    @Test
    public void phoneSearchStaysAppliedWhenTheScreenIsRecreated() throws Exception {
        // Follows the same route as open() but keeps the Intent, because the screen is built twice
        // from it with a controller that drives saving and restoring.
        MCPActivity main = installTestPackage();
        main.onSelected(TEST_PACKAGE, false);
        main.findViewById(R.id.smallHomeBottomRightBtn).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<ConnectServicesPhoneActivity> screen = Robolectric.buildActivity(ConnectServicesPhoneActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.connectServiceSearchField)).setText("remote");
        // the phone is turned: the new screen's search field gets its text back before the list's first layout
        Bundle state = new Bundle();
        // saveInstanceState must run before destroy so the bundle holds the search text.
        // setup(state) then hands that bundle to the new activity.
        screen.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(ConnectServicesPhoneActivity.class, intent).setup(state);
        RecyclerView rows = screen.get().findViewById(R.id.connectServiceList);
        // Only the remote row may remain, which shows the filter was applied again without any
        // typing.
        settleUntil(() -> rows.getAdapter().getItemCount() == 1, 5000);
        advance(100);
        assertEquals(Arrays.asList("Remote services"), titles(rows));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletCardsSearchDownloadOpenAPageAndDropToDelete() throws Exception {
        // Before any download both cards are shown, navigation at position 0 and not available.
        ConnectServicesTabletActivity screen = open(ConnectServicesTabletActivity.class);
        RecyclerView cards = screen.findViewById(R.id.connectServiceCards);
        assertEquals(2, cards.getChildCount());
        assertEquals("navigation", card(cards, 0).getUniqueId());
        assertEquals(GTKCardView.Availability.NOT_AVAILABLE, card(cards, 0).getAvailability());

        // the search rebinds the cards, each keeping only the receivers of its current bind
        int receivers = cardReceivers();
        EditText search = screen.findViewById(R.id.connectServiceSearchField);
        // The text nav matches only the navigation card, so the count drops to 1.
        search.setText("nav");
        settleUntil(() -> cards.getAdapter().getItemCount() == 1, 5000);
        search.setText("");
        settleUntil(() -> cards.getAdapter().getItemCount() == 2, 5000);
        advance(100);
        assertEquals(receivers, cardReceivers());

        ConnectService navigation = service("navigation");
        // Clicking a card that is not available starts its download. Once the download is done the
        // card turns AVAILABLE, and a second click opens its content.
        card(cards, 0).performClick();
        settleUntil(navigation::isDownloadFinished, 20000);
        advance(200);
        assertEquals(GTKCardView.Availability.AVAILABLE, card(cards, 0).getAvailability());

        card(cards, 0).performClick();
        // On a tablet, one activity holds both the contents list and the page's WebView.
        ConnectServiceContentTabletActivity content = startNext(ConnectServiceContentTabletActivity.class);
        ListView toc = content.findViewById(R.id.content_list);
        assertEquals(3, toc.getAdapter().getCount());
        // Entry 1 loads the index page at the #intro anchor in the same activity, without starting
        // another one.
        shadowOf(toc).performItemClick(1);
        WebView page = content.findViewById(R.id.content_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/navigation/BAL/index.html#intro"));

        // The clip's plain text is the service name, navigation here, and the drop on the delete
        // area removes that service's folder.
        screen.findViewById(R.id.connectServiceDeleteDropArea).dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP,
                0, 0, 0, 0, 0, null, null, ClipData.newPlainText("service", "navigation"), null, null, false));
        advance(200);
        assertFalse(navigation.getServiceFolder().exists());
        assertEquals(GTKCardView.Availability.NOT_AVAILABLE, card(cards, 0).getAvailability());
    }

    /** A stored service list older than the server's is fetched again on a phone set to China time. */
    @Test
    public void syncFetchesAnOlderStoredServiceListAgainInChinaTime() throws Exception {
        // The launcher runs first so the content manager knows the package. The wait ends once the
        // launcher has started its next activity.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // The stored service list is replaced by an empty one.
        File stored = car.getConnectPibFile();
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "{\"services\":[]}".getBytes(StandardCharsets.UTF_8));
        File served = new File(StubServer.stubsDir(), "server/www/cn-content.example/p/connect/911-2019/connect.pib");
        // The stored copy is dated 3600000 ms, that is one hour, before the stub server's copy, so
        // it is the older one.
        stored.setLastModified(served.lastModified() - 3600000);

        // The default zone is swapped only around the sync and restored in finally, so a failing
        // wait does not carry Asia/Shanghai into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            car.syncAsync(null, null, null);
            settleUntil(() -> car.connectServices != null, 10000);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The fetched list has the server's two services in place of the empty stored one.
        assertEquals(2, car.connectServices.length);
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletWithoutStoredServicesShowsThemAfterTheSyncAndOpensTheFaq() throws Exception {
        // The package is installed and the app restarted so that the next launch reads the package
        // from storage. Deleting the stored list then leaves the screen with no services until the
        // sync fetches them.
        installTestPackage();
        settle(1000);
        restartApp();
        assertTrue(app().getContentManager().getPackageByName(TEST_PACKAGE).getConnectPibFile().delete());
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        main.onSelected(TEST_PACKAGE, false);
        settle(500);
        main.findViewById(R.id.smallHomeBottomRightBtn).performClick();
        ConnectServicesTabletActivity screen = startNext(ConnectServicesTabletActivity.class);
        RecyclerView cards = screen.findViewById(R.id.connectServiceCards);
        // The wait is for the adapter itself, which is only set once the services are there.
        settleUntil(() -> cards.getAdapter() != null, 10000);
        assertEquals(2, cards.getAdapter().getItemCount());

        screen.findViewById(R.id.connectButtonFaq).performClick();
        startNext(ConnectFAQTabletActivity.class);
    }

    @Test
    public void phoneServiceWhoseFirstPageHasNoAnchorListsItsContents() throws Exception {
        // Remote is at position 1. It is downloaded and then opened the same way as navigation.
        RecyclerView rows = open(ConnectServicesPhoneActivity.class).findViewById(R.id.connectServiceList);
        row(rows, 1).findViewById(R.id.contentButtonLayout).performClick();
        settleUntil(service("remote")::isDownloadFinished, 20000);
        advance(200);
        row(rows, 1).findViewById(R.id.contentButtonLayout).performClick();
        ListView toc = startNext(ConnectServicesPhoneActivity.class).findViewById(R.id.connectServiceToc);
        // Although the service's first page has no anchor, the phone still lists its contents,
        // with two entries.
        assertEquals(2, toc.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletServiceWhoseFirstPageHasNoAnchorOpensItsPage() throws Exception {
        // The tablet variant of the remote service, whose first page has no anchor.
        RecyclerView cards = open(ConnectServicesTabletActivity.class).findViewById(R.id.connectServiceCards);
        card(cards, 1).performClick();
        settleUntil(service("remote")::isDownloadFinished, 20000);
        advance(200);
        card(cards, 1).performClick();
        ConnectServiceContentTabletActivity content = startNext(ConnectServiceContentTabletActivity.class);
        // Entry 0 loads index.html with no anchor suffix.
        shadowOf((ListView) content.findViewById(R.id.content_list)).performItemClick(0);
        WebView page = content.findViewById(R.id.content_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/remote/BAL/index.html"));
    }

    /** The connect services screen, opened from the home screen's card of the installed car. */
    private static <T extends android.app.Activity> T open(Class<T> type) throws Exception {
        MCPActivity main = installTestPackage();
        main.onSelected(TEST_PACKAGE, false);
        main.findViewById(R.id.smallHomeBottomRightBtn).performClick();
        T screen = startNext(type);
        // The short settle gives the new screen time to lay out its list before callers read rows
        // or cards.
        settle(300);
        return screen;
    }

    /** The broadcast receivers that the connect service cards have registered. */
    private static int cardReceivers() {
        // Only receivers whose class name starts with the adapter package prefix are counted, so
        // receivers registered by other parts of the app do not change the number.
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getName().startsWith("de.garvatia.gtk.adapter."))
                count++;
        return count;
    }

    /**
     * Searches the test package's connectServices array by name and fails the test, with the name
     * as message, when no service matches.
     */
    private static ConnectService service(String name) {
        for (ConnectService service : app().getContentManager().getPackageByName(TEST_PACKAGE).connectServices)
            if (service.getName().equals(name))
                return service;
        throw new AssertionError(name);
    }

    /**
     * Reads the name text of each adapter position in order. Every position must be laid out, or
     * row() gets no holder.
     */
    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(rows, i).findViewById(R.id.connectServiceName)).getText().toString());
        return titles;
    }

    private static View row(RecyclerView rows, int index) {
        // Returns the item view held at that adapter position. The position must currently be laid
        // out.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private static GTKCardView card(RecyclerView cards, int index) {
        // The GTKCardView inside the item at that position, found by its card id.
        return cards.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.card);
    }

    /** A finger drag from the right edge of the row to its left edge. */
    private static void swipeLeft(RecyclerView list, View row) {
        // The touch runs along the row's vertical middle. It goes from 90% of the list width to
        // 10% in ten moves of 8% each (0.9 − 10 × 0.08 = 0.1), 10 ms apart, and lifts at 120 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.08f), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        // A second of idle time lets the swipe finish before the caller checks the folder.
        advance(1000);
    }
}
