/*
 * Tests the manual's table of contents and its content pages. On a phone, a leaf opens a
 * ContentViewActivity whose WebView handles links to other pages, films and pictures, and whose
 * Back key steps through the link history. On a tablet the page shows in a details fragment beside
 * the list, and both a picture hotspot and Back replace the page in that place. openHome and
 * openTableOfContents are public so other tests can take the same route to the list. Since the
 * test WebView runs no client callbacks, the tests call onPageFinished and
 * shouldOverrideUrlLoading themselves.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.ipic.IpicDialogFragment;
import de.garvatia.gtk.ipic.IpicTest;
import de.garvatia.gtk.layouts.CustomExpandableListView;
import de.garvatia.gtk.model.TreeItem;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;
import de.garvatia.gtk.util.StorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentAreaTest extends AppTestCase {

    /** Installs the test car and starts the app again, as a user would after the download. */
    public static MCPActivity openHome() throws Exception {
        installTestPackage();
        MCPActivity home = Robolectric.buildActivity(MCPActivity.class).setup().get();
        // Half a second lets the home screen load its cards before a caller clicks one.
        advance(500);
        return home;
    }

    /** Opens the table of contents from the main card on Home. */
    public static ContentAreaActivity openTableOfContents(MCPActivity home) {
        // The top right card of the home screen leads to the content area.
        home.findViewById(R.id.smallHomeTopRightBtn).performClick();
        ContentAreaActivity area = startNext(ContentAreaActivity.class);
        advance(300);
        return area;
    }

    private static String url(Fragment page) {
        // Returns the URL last loaded into the page's WebView, found through the fragment's view,
        // so the fragment must already have its view.
        return shadowOf((WebView) page.getView().findViewById(R.id.clWebView)).getLastLoadedUrl();
    }

    /** The bar's own title as the user sees it: the text of its title view, if that has room. */
    private static String shownTitle(ContentViewActivity page) {
        // The first TextView child with a non-zero width counts as the shown title, since a
        // zero-width one has no room to show its text. The method returns null if no child
        // qualifies.
        ViewGroup bar = page.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView && bar.getChildAt(i).getWidth() > 0)
                return ((TextView) bar.getChildAt(i)).getText().toString();
        return null;
    }

    @Test
    public void tableOfContentsOpensPagesWhoseLinksLeadToPagesFilmsAndPictures() throws Exception {
        ContentAreaActivity area = openTableOfContents(openHome());
        ExpandableListView toc = area.findViewById(R.id.eclView);
        // pictures, tips and index are reached from Home, not from the list
        assertEquals(2, toc.getExpandableListAdapter().getGroupCount());

        // top level leaf: Cockpit > Instrument cluster, and the links on that page
        toc.expandGroup(0);
        advance(300);
        // After expandGroup(0), child 0 is the group header, so child 1 is its first entry, the
        // instrument cluster.
        toc.getChildAt(1).performClick();
        ContentViewActivity page = startNext(ContentViewActivity.class);
        advance(300);
        WebView web = page.findViewById(R.id.clWebView);
        String cluster = shadowOf(web).getLastLoadedUrl();
        assertTrue(cluster.endsWith("/911-2019/dm/cluster.html"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, cluster);
        // After the page finishes, a style capping widths at 100% is injected, as the last
        // evaluated script shows.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("max-width:100%"));

        String link = cluster.replace("cluster.html", "headlights.html#switch");
        // A link to another html page returns false, so the WebView loads that page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, link));
        // the WebView's history, which Robolectric's WebView leaves to the test
        shadowOf(web).pushEntryToHistory(cluster);
        shadowOf(web).pushEntryToHistory(link);
        // The link is loaded and finished by hand, which makes the activity set the bar title from
        // the linked page.
        web.loadUrl(link);
        client.onPageFinished(web, link);
        // the title of the linked page's chapter, not "<Untitled>", as the bar shows it
        advance(100);
        assertEquals("Lights", shownTitle(page));

        // the Back key goes back one link, with that page's title
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(100);
        // With history present, Back goes back in the WebView instead of finishing the activity.
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Cockpit", shownTitle(page));

        assertTrue(client.shouldOverrideUrlLoading(web, "pg:///videos/2"));
        Intent film = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), film.getComponent().getClassName());
        assertEquals(2, ((MovieItem) film.getSerializableExtra("pgMovieClip")).number);
        assertEquals(TEST_PACKAGE, film.getStringExtra("package"));

        assertTrue(client.shouldOverrideUrlLoading(web, "pg:///ipic/dashboard"));
        advance(500);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof IpicDialogFragment);

        // sub level: Cockpit > Lights > Headlights
        CustomExpandableListView lights = (CustomExpandableListView) toc.getChildAt(2);
        lights.expandGroup(0);
        advance(300);
        lights.getChildAt(1).performClick();
        page = startNext(ContentViewActivity.class);
        advance(300);
        assertTrue(url(page.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout))
                .endsWith("/911-2019/dm/headlights.html"));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletShowsThePageBesideTheListAndAHotspotOfALinkedPictureReplacesIt() throws Exception {
        ContentAreaActivity area = openTableOfContents(openHome());
        ExpandableListView toc = area.findViewById(R.id.eclView);
        toc.expandGroup(0);
        advance(300);
        toc.getChildAt(1).performClick();
        advance(300);
        // On a tablet no activity is started, and the page goes into details_frag instead.
        assertNull(shadowOf(app()).getNextStartedActivity());
        Fragment details = area.getSupportFragmentManager().findFragmentById(R.id.details_frag);
        assertTrue(url(details).endsWith("/dm/cluster.html"));

        WebView web = details.getView().findViewById(R.id.clWebView);
        // On a tablet the picture is shown as a dialog tagged View iPic rather than inside the
        // layout.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pg:///ipic/dashboard"));
        advance(1000);
        DialogFragment picture = (DialogFragment) area.getSupportFragmentManager().findFragmentByTag("View iPic");
        assertTrue(picture.getDialog().isShowing());
        // Tapping hotspot 1 and then its info text follows the hotspot's link. The dialog is
        // removed, and the details fragment shows headlights at #switch.
        PopupWindow popup = IpicTest.tapHotspot(picture, 1);
        popup.getContentView().findViewById(R.id.quickaction_info_text).performClick();
        advance(300);
        assertNull(area.getSupportFragmentManager().findFragmentByTag("View iPic"));
        assertTrue(url(area.getSupportFragmentManager().findFragmentById(R.id.details_frag))
                .endsWith("/dm/headlights.html#switch"));

        // Back restores the previous page in the details fragment rather than closing the
        // activity.
        area.onBackPressed();
        advance(300);
        assertTrue(url(area.getSupportFragmentManager().findFragmentById(R.id.details_frag))
                .endsWith("/dm/cluster.html"));
        assertFalse(area.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletListOfAManualWithOneChapterKeepsItsGroupAfterBackFromALink() throws Exception {
        installTestPackage();
        // the manual's one chapter, Cockpit, holds only Lights
        File file = new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "manifest.json");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        manifest.getJSONArray("components").getJSONObject(0).getJSONArray("chapters").remove(1);
        manifest.getJSONArray("components").getJSONObject(1).getJSONArray("chapters").remove(0);
        Files.write(file.toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        restartApp();
        MCPActivity home = Robolectric.buildActivity(MCPActivity.class).setup().get();
        advance(500);
        ContentAreaActivity area = openTableOfContents(home);
        ExpandableListView toc = area.findViewById(R.id.eclView);
        // With a single chapter, its child Lights becomes the top group of the list.
        assertEquals("Lights", ((TreeItem) toc.getExpandableListAdapter().getGroup(0)).title);
        toc.expandGroup(0);
        advance(300);
        toc.getChildAt(1).performClick();
        advance(300);
        Fragment details = area.getSupportFragmentManager().findFragmentById(R.id.details_frag);
        WebView web = details.getView().findViewById(R.id.clWebView);
        // A link from headlights to foglights is followed inside the details fragment, and Back
        // then returns from it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url(details).replace("headlights", "foglights"));
        advance(300);
        area.onBackPressed();
        advance(300);

        // The list is looked up again after Back, and it must still show the single Lights group.
        toc = area.findViewById(R.id.eclView);
        assertEquals(1, toc.getExpandableListAdapter().getGroupCount());
        assertEquals("Lights", ((TreeItem) toc.getExpandableListAdapter().getGroup(0)).title);
    }
}
