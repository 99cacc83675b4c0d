/*
 * Checks the keyword index search on the home screen. Typing "light" fills an ExpandableListView
 * whose IndexAdapter groups are KeypadState entries. A group with one page opens that page on
 * click, while a group with several pages is expanded and each child row opens its own page and
 * title. Once the package's index_main.json is removed, the list holds a single group carrying the
 * no_result string.
 */
package de.garvatia.gtk.adapter;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.ContentAreaTest;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.model.KeypadState;
import de.garvatia.gtk.util.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IndexSearchTest extends AppTestCase {

    @Test
    public void searchOnHomeListsMatchingKeywordsThatOpenTheirPages() throws Exception {
        MCPActivity home = ContentAreaTest.openHome();
        ((EditText) home.findViewById(R.id.indexSearchInput)).setText("light");
        advance(300);
        ExpandableListView hits = home.findViewById(R.id.indexSearchList);
        IndexAdapter index = (IndexAdapter) hits.getExpandableListAdapter();
        // Exactly two keywords match "light": "Fog lights" at group 0 and "Headlights" at group 1.
        assertEquals(2, index.getGroupCount());
        assertEquals("Fog lights", ((KeypadState) index.getGroup(0)).value);
        assertEquals("Headlights", ((KeypadState) index.getGroup(1)).value);

        // a keyword with one page opens it at once
        hits.performItemClick(hits.getChildAt(0), 0, 0);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals("dm/foglights.html", page.getStringExtra("CONTENT_FILE"));

        // one with several pages lists them
        hits.expandGroup(1);
        advance(300);
        // After group 1 is expanded, the rows are group 0, group 1, its first page and its second
        // page. Row 3 is therefore the second page under "Headlights", marked with ">".
        assertEquals("Light switch", ((TextView) hits.getChildAt(3).findViewById(R.id.az_text)).getText().toString());
        assertEquals(">", ((TextView) hits.getChildAt(3).findViewById(R.id.az_a)).getText().toString());
        hits.getChildAt(3).performClick();
        page = shadowOf(app()).getNextStartedActivity();
        assertEquals("dm/headlights.html#switch", page.getStringExtra("CONTENT_FILE"));
        assertEquals("Light switch", page.getStringExtra("CONTENT_TITLE"));
    }

    @Test
    public void searchInAPackageWithoutAnIndexFindsNothing() throws Exception {
        installTestPackage();
        // The index file is deleted after installation, and a fresh MCPActivity is built
        // afterwards so the home screen loads the package without it.
        new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), "index_main.json").delete();
        MCPActivity home = Robolectric.buildActivity(MCPActivity.class).setup().get();
        advance(500);
        ((EditText) home.findViewById(R.id.indexSearchInput)).setText("light");
        advance(300);
        ExpandableListView hits = home.findViewById(R.id.indexSearchList);
        assertEquals(1, hits.getExpandableListAdapter().getGroupCount());
        assertEquals(home.getString(R.string.no_result), ((KeypadState) hits.getExpandableListAdapter().getGroup(0)).value);
    }
}
