/*
 * Starts VideoPlayerActivity through an ActivityController with a MovieItem from the installed
 * test package, and moves time by hand. play builds the intent the way the movie list does,
 * creates the activity, and calls surfaceCreated on the surface's callbacks, because Robolectric
 * makes no real surface. runFor advances the clock, sleeps for real so the player's watcher thread
 * can see the new position, then idles the main looper to run what that thread posted. The
 * controller is kept in a field for two reasons. Tests can move the activity through pause,
 * resume, stop and restart, and closePlayer can tear it down after every test.
 */
package de.garvatia.gtk.movieplayer;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.data.manifest.ManifestMovieChapter;
import de.garvatia.gtk.screen.ScreenStateReceiver;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clip player: chapters of the package's movie, its controls, captions, opener and screen off. */
public class VideoPlayerTest extends AppTestCase {

    /**
     * Set by play; stays null if a test never reached it, which closePlayer checks.
     */
    private ActivityController<VideoPlayerActivity> player;

    @Test
    public void chapterPlaysInItsWindowWithPauseAndSeekAndOffersTheNextClipAtItsEnd() throws Exception {
        // the first chapter of the first cluster, as the movie list holds it
        VideoPlayerActivity activity = play(store().getComponentItems("cluster00")[0], null);
        assertTrue(activity.isPlaying());
        activity.findViewById(R.id.pause).performClick();
        assertFalse(activity.isPlaying());
        activity.findViewById(R.id.pause).performClick();
        assertTrue(activity.isPlaying());

        SeekBar bar = activity.findViewById(R.id.mediacontroller_progress);
        // The listener is called directly, in the order a drag produces: start, a change from the
        // user, stop. Progress 500 puts the position between 2000 and 2500 ms, about half of the 4
        // s chapter.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 500, true);
        drag.onStopTrackingTouch(bar);
        advance(100);
        assertTrue(activity.getCurrentPosition() >= 2000 && activity.getCurrentPosition() < 2500);

        // the chapter "Headlights" is the first 4 s of the movie
        runFor(2500);
        // Starting near 2000 ms, another 2500 ms passes the 4000 ms end. Playback stops, and the
        // resume layout appears with the next clip's name.
        assertFalse(activity.isPlaying());
        assertTrue(activity.getCurrentPosition() >= 4000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_video_resume).getVisibility());
        assertEquals(activity.getString(R.string.next_clip) + ": Instrument cluster", text(activity.getWindow().getDecorView(), R.id.next_clip_text));
        // Choosing the next clip finishes this player and starts a new one carrying the next
        // MovieItem.
        activity.findViewById(R.id.layout_next_clip).performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals("Instrument cluster", ((MovieItem) next.getSerializableExtra("pgMovieClip")).title);
    }

    @Test
    public void chapterCoveredForAWhileStillStopsAtItsEnd() throws Exception {
        VideoPlayerActivity activity = play(store().getComponentItems("cluster00")[0], null);
        // a dialog or the notification shade pauses the player's screen without stopping it
        player.pause();
        Thread.sleep(300);
        player.resume();
        runFor(4500);
        assertFalse(activity.isPlaying());
        assertTrue(activity.getCurrentPosition() >= 4000);
    }

    @Test
    public void chapterOfNoLengthShowsItsControls() throws Exception {
        MovieItem engine = store().findItemById("3");
        // A chapter with duration 0, given the engine chapter's file so there is a movie to open.
        MovieItem empty = new MovieItem(new Gson().fromJson("{\"number\": 9, \"title\": \"Empty\", \"start\": 8, \"duration\": 0}", ManifestMovieChapter.class));
        empty.file = engine.file;
        VideoPlayerActivity activity = play(empty, null);
        runFor(500);
        // For a zero-length chapter both the length and the current time show 00:00.
        assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.time));
        assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void mainMovieShowsTheChapterCaptionsWhichOpenTheirPages() throws Exception {
        VideoPlayerActivity activity = play(store().getMainItem(), null);
        runFor(500);
        settleUntil(() -> activity.subtitlePopup.isShowing(), 5000);
        PopupWindow caption = activity.subtitlePopup;
        assertTrue(caption.isShowing());
        assertEquals("Headlights", text(caption.getContentView(), R.id.alert_text));
        // each caption shows for 7 s from its chapter's start; the second chapter starts at 4 s
        runFor(7000);
        // After 500 + 7000 ms the first caption's time is over and the position is past 4 s, so
        // the second chapter's caption shows.
        settleUntil(() -> "Instrument cluster".equals(text(caption.getContentView(), R.id.alert_text)), 3000);
        assertEquals("Instrument cluster", text(caption.getContentView(), R.id.alert_text));

        // Tapping the caption opens that chapter's page and passes its title.
        caption.getContentView().findViewById(R.id.layout_video_alert).performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("dm/cluster.html", page.getStringExtra("CONTENT_FILE"));
        assertEquals("Instrument cluster", page.getStringExtra("CONTENT_TITLE"));
    }

    @Test
    public void openerIsDrawnBeforeTheClipWhichPlaysOnceItHasRun() throws Exception {
        // Because an opener title is given, the opener view shows first and the clip waits.
        VideoPlayerActivity activity = play(store().findItemById("2"), "Operating");
        FadeInView opener = activity.findViewById(R.id.fadeInView);
        assertEquals(View.VISIBLE, opener.getVisibility());
        assertFalse(activity.isPlaying());
        advance(100);
        // FadeInView is a SurfaceView too, so it also needs its surface announced before it draws.
        created(opener);
        ViewGroup screen = (ViewGroup) opener.getParent();
        // Drawing the opener's parent into a bitmap canvas lets ShadowLegacyCanvas record the
        // lines that were drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(canvas);
        // the slanted frame around title and subtitle
        assertTrue(((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount() > 0);

        // Within 8000 ms the opener has run, is set to GONE, and the clip plays.
        runFor(8000);
        assertEquals(View.GONE, opener.getVisibility());
        assertTrue(activity.isPlaying());
    }

    @Test
    public void screenOffStopsTheClipWhichGoesOnWhereItStopped() throws Exception {
        // "Starting the engine" runs from 8 s to 12 s of the movie
        VideoPlayerActivity activity = play(store().findItemById("3"), null);
        runFor(1000);
        // About 1000 ms into a chapter that starts at 8000 ms of the movie.
        int stoppedAt = activity.getCurrentPosition();
        assertTrue(stoppedAt > 8000);
        // Android hands a receiver registered by an activity that activity; Robolectric does not
        screenReceiver().onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        assertEquals(View.GONE, surface.getVisibility());
        // Follows screen off with the lifecycle steps Android runs then: pause, then stop.
        player.pause().stop();

        screenReceiver().onReceive(activity, new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on, then restart, start and resume. The surface is visible again but must be
        // announced as created once more before playback goes on.
        player.restart().start().resume();
        assertEquals(View.VISIBLE, surface.getVisibility());
        created(surface);
        advance(100);
        assertTrue(activity.isPlaying());
        // Playback resumes within 500 ms of where it stopped rather than from the chapter start at
        // 8000 ms.
        assertTrue(activity.getCurrentPosition() >= stoppedAt && activity.getCurrentPosition() < stoppedAt + 500);
    }

    @After
    public void closePlayer() {
        // Tears the activity down so no player is still running when the next test starts.
        if (player != null)
            player.pause().stop().destroy();
    }

    /** The installed test package's content. */
    private static ContentStore store() throws Exception {
        installTestPackage();
        return app().getSelectedCar();
    }

    /**
     * Opens the movie item in the player as the movie list does (with an opener title as the tablet
     * list's chapter cards do) and lets its surface come up.
     */
    private VideoPlayerActivity play(MovieItem item, String openerTitle) {
        Intent intent = new Intent(app(), VideoPlayerActivity.class)
                .putExtra("package", app().getSelectedCar().getManifestName())
                .putExtra("pgMovieClip", item);
        // The opener's subtitle is the clip's own title.
        if (openerTitle != null)
            intent.putExtra("VIDEO_OPENER_TITLE", openerTitle).putExtra("VIDEO_OPENER_SUBTITLE", item.title);
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Without this call the player has no surface to play on.
        created((SurfaceView) player.get().findViewById(R.id.videoSurface));
        advance(100);
        return player.get();
    }

    /** Robolectric creates no surfaces: tell the view's holder callbacks that it has one now. */
    private static void created(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback gets the same fake holder, in the order the holder lists them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    /** Plays on for millis, then gives the player's position watcher (a thread) time to look. */
    private static void runFor(long millis) throws InterruptedException {
        advance(millis);
        // A real sleep, because the watcher thread does not run on the advanced clock. idle then
        // runs what it posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BroadcastReceiver screenReceiver() {
        // Returns the ScreenStateReceiver, whose onReceive the tests call directly with the
        // activity as context.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof ScreenStateReceiver)
                return w.broadcastReceiver;
        throw new AssertionError("no screen receiver");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
