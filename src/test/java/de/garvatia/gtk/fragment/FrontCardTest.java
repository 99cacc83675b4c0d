/*
 * Drives MCPActivity's Home under Robolectric with the test package installed and selected, and
 * reads the front card's pages from the fragments list of the TabPagerAdapter behind the
 * swipepager. home() installs and selects the package, cards() copies the adapter's list, and
 * click() pages the pager to a fragment before tapping its view, so that view is laid out and
 * current when it is clicked. Each tap is checked through the next activity the shadow application
 * recorded as started. That record is consumed as it is read, so every check sees the intent of
 * the click just before it.
 */
package de.garvatia.gtk.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.VideoStreamingActivity;
import de.garvatia.gtk.adapter.TabPagerAdapter;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The big card on Home: its pages (VIN pictures, main movie, marketing streams) and the VIN entry on
 * its back, in the NATIVE graphics mode the start draws in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrontCardTest extends AppTestCase {

    /**
     * Upper case, 17 characters. The save step types it in lower case and still expects this exact
     * form to be stored, so what is kept is the upper-cased entry.
     */
    private static final String VIN = "XTS0ZZZ99KS100001";

    @Test
    public void frontCardOpensTheMainMovieAndTheMarketingStream() throws Exception {
        MCPActivity main = home();
        List<Fragment> cards = cards(main);
        // Without a stored VIN the card has two pages, the main movie first and then the marketing
        // stream. The clicks below rely on that order.
        assertEquals(2, cards.size());
        // the film's and the clip's pages, not the error text a failed thumbnail read gives
        for (Fragment card : cards)
            assertFalse(card.getView() instanceof TextView);

        click(main, cards.get(0));
        // getNextStartedActivity removes the intent it returns, so this reads the intent of the
        // click just above.
        Intent movie = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(TEST_PACKAGE, movie.getStringExtra("package"));
        click(main, cards.get(1));
        Intent stream = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoStreamingActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("http://cn-content.example/p/movies/911-2019.mp4", stream.getStringExtra("VIDEO_STREAMING_URL"));
    }

    @Test
    public void vinOnTheBackCardBringsTheCarPicturesToTheFrontCard() throws Exception {
        MCPActivity main = home();
        // The settings icon turns the card to its back. The VIN form's views exist only once that
        // has happened, hence the wait for vin_input.
        main.findViewById(R.id.ic_fin_settings).performClick();
        settleUntil(() -> main.findViewById(R.id.vin_input) != null, 20000);
        // "Where do I find my VIN?" opens the package's VIN page
        main.findViewById(R.id.vin_find).performClick();
        assertEquals("dm/vin.html", shadowOf(app()).getNextStartedActivity().getStringExtra("CONTENT_FILE"));
        EditText vin = main.findViewById(R.id.vin_input);
        TextView invalid = main.findViewById(R.id.vin_invalid);
        // Twelve characters: rejected as invalid, with the message shown in vin_invalid.
        vin.setText("XTS0ZZZ99KS1");
        main.findViewById(R.id.vin_save).performClick();
        assertEquals(main.getString(R.string.pictureServiceVinInvalid), invalid.getText().toString());
        // Seventeen characters, yet reported as incompatible. Neither bad entry stores a VIN, as
        // the null check below shows.
        vin.setText("WP0ZZZ99ZKS100001");
        main.findViewById(R.id.vin_save).performClick();
        assertEquals(main.getString(R.string.pictureServiceVinIncompatible), invalid.getText().toString());
        assertNull(PreferenceStore.getInstance().getUserFin(TEST_PACKAGE));

        // Lower-case input is accepted, and the stored value below is the upper-case VIN.
        vin.setText(VIN.toLowerCase());
        main.findViewById(R.id.vin_save).performClick();
        // the card flips back to a new front once the pictures are in
        settleUntil(() -> main.findViewById(R.id.vin_input) == null, 30000);

        assertEquals(VIN, PreferenceStore.getInstance().getUserFin(TEST_PACKAGE));
        List<Fragment> cards = cards(main);
        List<ImagePageFragment> pictures = new ArrayList<>();
        for (Fragment card : cards)
            if (card instanceof ImagePageFragment)
                pictures.add((ImagePageFragment) card);
        // With pictures, two ImagePageFragment pages join the film and stream pages: 2 + 2 = 4.
        // The first picture's file path contains the VIN.
        assertEquals(2, pictures.size());
        assertEquals(4, cards.size());
        assertTrue(pictures.get(0).imagePath.contains(VIN));

        click(main, pictures.get(0));
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
    }

    @Test
    public void storedVinWhosePicturesAreGoneLeavesTheFilmAndStreamCards() throws Exception {
        // The VIN is stored before the package is selected, and no picture files were fetched for
        // it in this run. The card therefore keeps only the two pages it has without a VIN.
        MCPActivity main = installTestPackage();
        PreferenceStore.getInstance().setUserFin(TEST_PACKAGE, VIN);
        main.onSelected(TEST_PACKAGE, true);
        settle(1000);

        assertEquals(2, cards(main).size());
    }

    /** Home of the main screen with the test car installed and chosen. */
    private static MCPActivity home() throws Exception {
        MCPActivity main = installTestPackage();
        main.onSelected(TEST_PACKAGE, true);
        settle(1000);
        return main;
    }

    private static List<Fragment> cards(MCPActivity main) {
        ViewPager pager = main.findViewById(R.id.swipepager);
        // A copy, so the loops below are not affected if the adapter's list changes while the card
        // rebuilds.
        return new ArrayList<>(((TabPagerAdapter) pager.getAdapter()).fragments);
    }

    /** Brings the card's page to the front and taps it. */
    private static void click(MCPActivity main, Fragment card) throws Exception {
        ViewPager pager = main.findViewById(R.id.swipepager);
        // indexOf finds the position of this very fragment, so the card passed in must come from
        // this adapter's list.
        pager.setCurrentItem(((TabPagerAdapter) pager.getAdapter()).fragments.indexOf(card));
        // Lets the page change finish so the fragment's view is current before performClick.
        settle(300);
        View page = card.getView();
        page.performClick();
    }
}
