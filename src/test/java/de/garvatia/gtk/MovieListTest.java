/*
 * Checks the package's movie list in the phone layout (an expandable list) and the tablet layout
 * (card rows). It also checks how ContentStore reads a hand-written manifest without video
 * clusters. Phone tests expand a group and tap a chapter, and tablet tests tap a card inside a
 * row's RecyclerView. Both then read the player intent through played(). texts() flattens the
 * shown TextViews depth-first, and row() and captions() build on it to find rows and compare what
 * is visible.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;
import de.garvatia.gtk.util.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The package's movie list, opened from the main screen: phone (expandable list) and tablet (card rows). */
public class MovieListTest extends AppTestCase {

    @Test
    public void movieListShowsTheMainMovieAndTheClustersAndPlaysTheTappedChapter() throws Exception {
        // The expandable list is the second child (index 1) of the movie list fragment's root.
        ExpandableListView list = (ExpandableListView) ((ViewGroup) movieList().findViewById(R.id.movieListFragment)).getChildAt(1);
        // Collapsed, the list shows the full film followed by its duration row, then the two
        // cluster titles. Duration texts begin with a space.
        assertEquals(Arrays.asList("Full film", " 0:12", "Operating", "Driving"), texts(list));

        // Clicking the Operating group expands it, inserting its two chapters, each followed by a
        // duration row.
        list.performItemClick(row(list, "Operating"), 1, 0);
        advance(300);
        assertEquals(Arrays.asList("Full film", " 0:12", "Operating", "Headlights", " 0:04",
                "Instrument cluster", " 0:04", "Driving"), texts(list));
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (5,5) is dispatched to the chapter row, and the test expects it to
        // start the player.
        row(list, "Instrument cluster").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        MovieItem chapter = played();
        assertEquals("Instrument cluster", chapter.title);
        // Instrument cluster starts 4 s into the film, which matches it following Headlights,
        // whose row shows 0:04.
        assertEquals(4f, chapter.start, 0f);
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletMovieListShowsACardRowPerClusterAndPlaysTheTappedCard() throws Exception {
        // Each cluster row shows its title, its chapter count and its card captions. captions()
        // drops the duration texts, so Operating reads 2 with two cards and Driving reads 1 with
        // one.
        ListView rows = movieList().findViewById(R.id.listMovie);
        assertEquals(Arrays.asList("Operating", "2", "Headlights", "Instrument cluster", "Driving", "1", "Starting the engine"),
                captions(rows));

        // The cards of the first row (Operating). Index 1 is its second card, Instrument cluster.
        RecyclerView cards = rows.getChildAt(0).findViewById(R.id.tabletListView);
        View card = cards.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms later, 10 px inside the card's top-left corner in the
        // RecyclerView's coordinates, make up a tap.
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, card.getLeft() + 10, card.getTop() + 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, card.getLeft() + 10, card.getTop() + 10, 0));

        assertEquals("Instrument cluster", played().title);
        // played() already consumed the player intent, so null here means the tap started exactly
        // one activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void movieListOfAPackageWithoutClustersShowsTheMainMovie() throws Exception {
        installTestPackage();
        Path manifest = new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "manifest.json").toPath();
        String json = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        // The regex keeps everything up to the '[' after "videoClusters" and drops what follows up
        // to the next ']'. For example, "videoClusters":[{"a":1}] becomes "videoClusters":[].
        Files.write(manifest, json.replaceAll("(\"videoClusters\"[^\\[]*\\[)[^\\]]*", "$1").getBytes(StandardCharsets.UTF_8));
        // The app is restarted and launched again after the edit, so the start reads the changed
        // manifest.
        restartApp();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1000);
        // onNameChosen with the videoClusters target opens the list the same way movieList() does.
        startNext(MCPActivity.class).onNameChosen("/c/videoClusters");
        ViewGroup movies = startNext(MovieListAreaActivity.class).findViewById(R.id.movieListFragment);
        advance(300);
        // Without clusters, only the full film and its duration remain.
        assertEquals(Arrays.asList("Full film", " 0:12"), texts(movies));
    }

    /** A package whose manifest has no video clusters, and menu chapters that are no videos. */
    @Test
    public void manifestWithoutVideoClustersHasNoClustersAndNoClipsInItsOtherChapters() throws Exception {
        // The manifest is written by hand: one component with a target chapter and a file chapter,
        // plus a movie chapter whose target is the string "null".
        File dir = StorageManager.getInstance().getSubDir("718-2020");
        Files.write(new File(dir, "manifest.json").toPath(), ("{\"name\":\"718-2020\",\"components\":[{\"name\":\"main\","
                + "\"chapters\":[{\"title\":\"Operating\",\"target\":\"/c/operating\"},{\"title\":\"Page\",\"file\":\"dm/page.html\"}]}],"
                + "\"movieChapters\":[{\"number\":1337,\"title\":\"Full film\",\"target\":\"null\"}]}").getBytes(StandardCharsets.UTF_8));
        ContentStore store = new ContentStore("718-2020");

        // With no videoClusters key there are no clusters, neither component yields items, and
        // nothing is found for the target clip1.
        assertEquals(0, store.getVideoClusters().length);
        assertEquals(0, store.getComponentItems("main").length);
        assertEquals(0, store.getComponentItems("operating").length);
        assertNull(store.findItemByTarget("clip1"));
    }

    /** Installs the test package and opens its movie list as the main screen's video button does. */
    private static MovieListAreaActivity movieList() throws Exception {
        MCPActivity main = installTestPackage();
        main.onNameChosen("/c/videoClusters");
        MovieListAreaActivity movies = startNext(MovieListAreaActivity.class);
        advance(300);
        return movies;
    }

    /** The clip the app asked the player to play. */
    private static MovieItem played() {
        // Consumes the next started intent. It must open VideoPlayerActivity, carry the package
        // name and hold the clip as the serializable extra pgMovieClip.
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TEST_PACKAGE, play.getStringExtra("package"));
        return (MovieItem) play.getSerializableExtra("pgMovieClip");
    }

    /** The row of the list that shows the text. */
    private static View row(ViewGroup list, String text) {
        // Matches a whole text element, not a substring, and returns the first matching child. It
        // fails when no child shows the text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The texts shown in the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors' visibility, so texts inside hidden or collapsed
        // parents are skipped.
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Group titles, counts and card captions of the tablet list. */
    private static List<String> captions(ViewGroup rows) {
        List<String> captions = new ArrayList<>();
        // All durations in this package begin with " 0:", so that prefix is what filters them out.
        for (String text : texts(rows))
            if (!text.startsWith(" 0:"))
                captions.add(text);
        return captions;
    }
}
