/*
 * Feeds events to the EventLogger singleton and reads the bodies the server received at
 * /analytics/ from StubServer.uploads(). startWithConsent runs the first start until
 * LaunchActivity has started its next screen, turns on sharing-check, and empties the upload list,
 * so each test counts only its own uploads. The tests cover three upload triggers on Wi-Fi: the
 * fiftieth stored event, a Wi-Fi connectivity broadcast, and a backlog larger than one batch. In
 * the backlog case at most 1000 events go out and the rest stays in the database.
 */
package de.garvatia.gtk.logging;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.logging.TrackingConstants.EventType;
import de.garvatia.gtk.logging.TrackingConstants.TrackingAction;
import de.garvatia.gtk.logging.TrackingConstants.TrackingMessageEvent;
import de.garvatia.gtk.logging.TrackingConstants.TrackingTarget;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage events go to the catalogue's analytics URL (the stand-in server's /analytics/). */
public class UsageEventsTest extends AppTestCase {

    /**
     * The server's upload list, one JSON body per upload, emptied at start.
     */
    private List<String> uploads;

    /** First start (the catalogue names the analytics URL), then the user agrees to share usage data. */
    private void startWithConsent() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Only peeks, so the started activity stays queued for anything that reads it later.
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        PreferenceStore.getInstance().putBoolean("sharing-check", true);
        // Cleared so the checks count only uploads caused by this test's events.
        uploads = StubServer.uploads();
        uploads.clear();
    }

    private static void log(String value) {
        // The message is a quoted JSON member, '"pib":"<value>"'. It comes back in the upload as
        // data.pib.
        EventLogger.getInstance().logEvent(EventType.SYSTEM, TrackingAction.Update, TrackingTarget.CONTENT,
                TrackingMessageEvent.DEFAULT, "'\"pib\":\"" + value + "\"'");
    }

    @Test
    public void eventsAreStoredAndUploadedOnWifiOnceFiftyAreCollected() throws Exception {
        startWithConsent();
        connectWifi();
        // 49 events stay below the threshold, so nothing is sent even after a second.
        for (int i = 0; i < 49; i++)
            log("" + i);
        settle(1000);
        assertTrue(uploads.isEmpty());
        // The fiftieth event triggers one upload holding all fifty.
        log("49");
        settleUntil(() -> !uploads.isEmpty(), 10000);

        JSONObject payload = new JSONObject(uploads.get(0));
        assertEquals("com.porsche.cn.goodtoknow", payload.getString("appName"));
        assertEquals("2030", payload.getString("appVersion"));
        assertTrue(payload.getString("deviceId").length() > 0);
        JSONArray events = payload.getJSONArray("events");
        assertEquals(50, events.length());
        JSONObject last = events.getJSONObject(49);
        // The uploaded name is the EventType value minus one, so SYSTEM is sent as SYSTEM - 1.
        assertEquals(EventType.SYSTEM - 1, last.getInt("name"));
        assertEquals("49", last.getJSONObject("data").getString("pib"));
        // actionType is the TrackingAction's ordinal.
        assertEquals(TrackingAction.Update.ordinal(), last.getJSONObject("data").getInt("actionType"));
        settle(300);
        // Uploaded rows are deleted from the database. The short settle gives that time to finish.
        assertEquals(0, UsageTrackDbHelper.countEntries(EventLogger.getInstance().dbHelper.getReadableDatabase()));
    }

    @Test
    public void eventsBeyondOneBatchStayQueuedForTheNextUpload() throws Exception {
        startWithConsent();
        // Logged before Wi-Fi is connected, so all 1001 events stay stored. The wait polls the row
        // count because the writes finish later.
        for (int i = 0; i < 1001; i++)
            log("" + i);
        settleUntil(() -> rows() == 1001, 60000);
        connectWifi();
        // The 1002nd event on Wi-Fi sends one batch of 1000, and 1002 - 1000 = 2 rows remain.
        log("1001");
        settleUntil(() -> !uploads.isEmpty(), 10000);
        settle(300);

        assertEquals(1000, new JSONObject(uploads.get(0)).getJSONArray("events").length());
        assertEquals(2, rows());
    }

    /** The rows the logger holds, read while it does not write. */
    private static int rows() {
        EventLogger logger = EventLogger.getInstance();
        synchronized (logger.dbHelper) {
            return UsageTrackDbHelper.countEntries(logger.dbHelper.getReadableDatabase());
        }
    }

    @Test
    public void eventsKeptWithoutWifiAreFlushedWhenWifiConnects() throws Exception {
        startWithConsent();
        log("offline");
        settle(500);
        assertTrue(uploads.isEmpty());

        connectWifi();
        // The logger acts on this CONNECTIVITY_ACTION broadcast with TYPE_WIFI. It then sends the
        // one stored event, which is far below fifty.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        settleUntil(() -> !uploads.isEmpty(), 5000);

        JSONArray events = new JSONObject(uploads.get(0)).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("offline", events.getJSONObject(0).getJSONObject("data").getString("pib"));
    }
}
