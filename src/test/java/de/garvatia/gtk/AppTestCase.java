package de.garvatia.gtk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server runs, and the app's static singletons, which
 * outlive a test in Robolectric's sandbox, are reset after each test so the next one starts as a
 * new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Classes whose static state a process start sets up, with the fields to reset. */
    private static final String[][] STATICS = {
            {"de.garvatia.AppApplication", "appContext", "isTabletCache", "is7InchCache"},
            {"de.garvatia.gtk.GTKApp", "firstStart", "upgraded", "appVariant", "chinaVersionCache", "carCache"},
            {"de.garvatia.gtk.PreferenceStore", "instance"},
            {"de.garvatia.gtk.util.StorageManager", "instance"},
            {"de.garvatia.gtk.cache.BitmapCache", "instance"},
            {"de.garvatia.gtk.notification.NotificationManager", "instance"},
            {"de.garvatia.gtk.logging.EventLogger", "instance"},
            {"de.garvatia.gtk.logging.UsageTrackDbHelper", "instance"},
            {"de.garvatia.gtk.bookmarks.BookmarksManager", "instance", "callback"},
            {"de.garvatia.gtk.data.DownloadHelper", "instance", "downloadManager", "packageRepository", "pendingDownloads"},
            {"de.garvatia.gtk.data.ContentPackageManager", "instance", "customPibUrl"},
            {"de.garvatia.gtk.data.PendingDownloadTask", "downloader"},
            {"de.garvatia.gtk.MCPActivity", "instance", "pictureRefetchDone"},
            {"de.garvatia.gtk.CarSelectionFragment", "selectedCarView", "selectedPosition"},
            {"de.garvatia.gtk.gui.view.CarView", "thumbnailCache"},
            {"de.garvatia.gtk.ContentDetailFragment", "linkPending", "currentTitle"},
    };

    /** The car package of the stand-in catalogue (stubs/server/www/cn-content.example/p). */
    protected static final String TEST_PACKAGE = "911-2019";

    /**
     * Runs once per test class, before any of its tests.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Frames run only when the clock moves on (see settle), so an endless animation, such as the car
     * carousel's auto-scroll, does not keep the main looper busy for ever.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resetStatics() throws Exception {
        // Class.forName loads and initialises a listed class even when the test never touched it.
        // A renamed field throws NoSuchFieldException here, which fails every test's teardown.
        for (String[] entry : STATICS) {
            Class<?> type = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                if (!Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // Maps and collections are cleared in place rather than nulled. Final fields are
                // reset too, and holders of the same object see it empty.
                if (value instanceof Map)
                    ((Map<?, ?>) value).clear();
                else if (value instanceof Collection)
                    ((Collection<?>) value).clear();
                else if (field.getType() == boolean.class)
                    field.setBoolean(null, false);
                else if (field.getType() == int.class)
                    field.setInt(null, -1);
                else if (!field.getType().isPrimitive())
                    field.set(null, null);
            }
        }
    }

    protected static GTKApp app() {
        // Throws ClassCastException unless the runner's application is a GTKApp.
        return (GTKApp) RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the background tasks run until both are quiet or the time is up. */
    protected static void settle(long millis) throws InterruptedException {
        // Measured in real time. Each round moves the looper clock 50 ms and sleeps 50 ms so that
        // background threads progress. The final idle runs what is already due, so settle(0) only
        // idles once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on by millis in 50 ms steps, whatever the machine's speed, so
     * that layout passes, dialogs and delayed taps have run (no waiting for background threads).
     */
    protected static void advance(long millis) {
        // The number of steps rounds up: 100 gives 2 steps, and 120 gives 3 steps, or 150 ms.
        for (long t = 0; t < millis; t += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Settles until the condition holds (background work, downloads) or the time is up. */
    protected static void settleUntil(java.util.function.BooleanSupplier done, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        // The condition is checked before each 100 ms settle. It never throws on timeout, so the
        // caller's assert must catch a failure.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            settle(100);
    }

    /**
     * Runs the first start from the launcher (the catalogue is fetched), downloads and unzips the test
     * car package as the model dialog's download does, and selects the car. Returns the main screen.
     */
    protected static MCPActivity installTestPackage() throws Exception {
        // setup runs the launcher through resume. startNext then fails if the launcher has not
        // asked for MCPActivity within the 1500 ms.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        MCPActivity main = startNext(MCPActivity.class);
        downloadTestPackage();
        return main;
    }

    /** Downloads and unzips the test car package as the model dialog's download does. */
    protected static void downloadTestPackage() throws Exception {
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        car.enqueueDownload(car.getAllowedNetwork(), DownloadHelper.DownloadType.ContentPackage, -1);
        // Allows up to 60 s, then fails with the package state.
        long end = System.currentTimeMillis() + 60000;
        while (!car.isCompleted() && System.currentTimeMillis() < end)
            settle(200);
        if (!car.isCompleted())
            throw new AssertionError("test package not installed: " + car.getState());
        // Reached only with the package completed.
        app().setSelectedCar(TEST_PACKAGE);
    }

    /**
     * Starts the application again as Android does on the next launch: the process's singletons, the
     * application's fields and its download receiver are gone, the stored preferences, database and
     * files stay.
     */
    protected void restartApp() throws Exception {
        // Lets pending work finish before the statics that it uses are cleared.
        settle(300);
        // Unregistered before onCreate runs again. This matches a new process, in which the old
        // receiver is gone.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
            if (w.broadcastReceiver == DownloadHelper.downloadReceiver)
                app().unregisterReceiver(w.broadcastReceiver);
        resetStatics();
        // Walks GTKApp and its superclasses up to, but not including, Application. This keeps
        // Application's own fields, such as its base context. Primitive fields keep their values.
        for (Class<?> c = GTKApp.class; c != android.app.Application.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(app(), null);
                }
        // onCreate runs on the same application object, whose stored preferences, database and
        // files remain.
        app().onCreate();
    }

    /** Makes Wi-Fi the connected, active network (Robolectric's default is mobile data only). */
    protected static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both calls are needed: this one answers lookups by type, and the next one answers
        // getActiveNetworkInfo.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Taps the middle of child, a view inside parent, as a finger would. */
    protected static void tap(View parent, View child) {
        // getX and getY are relative to the child's own parent, so the point lands on the child
        // only when parent is that direct parent.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, short enough to count as a tap and not a long
        // press.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the activity that the app asked to start last, as Android would. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each start can be taken only
        // once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected a start of " + type.getName() + " but got " + next);
        ActivityController<T> controller = Robolectric.buildActivity(type, next);
        // setup drives the activity through create, start and resume.
        return controller.setup().get();
    }
}
