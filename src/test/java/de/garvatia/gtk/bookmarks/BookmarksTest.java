package de.garvatia.gtk.bookmarks;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.BookmarksActivity;
import de.garvatia.gtk.ContentAreaActivity;
import de.garvatia.gtk.ContentAreaTest;
import de.garvatia.gtk.ContentViewActivity;
import de.garvatia.gtk.MCPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksTest extends AppTestCase {

    /** A finger moving along the list from x0 to x1 at height y (a tap when x0 == x1). */
    private static void drag(View list, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Ten ACTION_MOVE events, 10 ms apart, each a tenth of the way; a tap (x0 == x1) sends
        // none, only down and up.
        for (int i = 1; x0 != x1 && i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        // The up comes 120 ms after the down, after the last move at 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
        // Gives the row time to settle before the caller asserts on its position.
        advance(500);
    }

    private static String title(ListView list) {
        // Reads only the first row, so callers keep the bookmark they check at position 0.
        return ((TextView) list.getChildAt(0).findViewById(R.id.bkTextView)).getText().toString();
    }

    @Test
    public void starredPageIsListedOpensAndCanBeRenamedUnstarredAndDeleted() throws Exception {
        MCPActivity home = ContentAreaTest.openHome();
        ContentAreaActivity area = ContentAreaTest.openTableOfContents(home);
        ExpandableListView toc = area.findViewById(R.id.eclView);
        toc.expandGroup(1);
        advance(300);
        // Rows 0 and 1 are the groups, so child view 2 is the first page under group 1: the page
        // saved as dm/start.html.
        toc.getChildAt(2).performClick();
        ContentViewActivity page = startNext(ContentViewActivity.class);
        advance(300);
        page.findViewById(R.id.create_bookmark_button).performClick();
        BookmarksManager bookmarks = BookmarksManager.getInstance();
        assertTrue(bookmarks.hasBookmark(TEST_PACKAGE, "dm/start.html"));

        home.findViewById(R.id.bookmarkButton).performClick();
        BookmarksActivity listScreen = startNext(BookmarksActivity.class);
        advance(300);
        ListView list = listScreen.findViewById(R.id.bookmarksList);
        // The adapter count includes footers, so they are subtracted to count only bookmark rows.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Starting the engine", title(list));
        float y = list.getChildAt(0).getTop() + 10;

        // rename: slide the row right, in steps that stop it exactly at the edit width, tap "edit", type, Enter
        drag(list, 60, 220, y);
        // A 160 px drag stops the row content at x = 80, not at 160.
        assertEquals(80f, list.getChildAt(0).findViewById(R.id.bkLinearLayout).getX(), 0f);
        list.getChildAt(0).findViewById(R.id.bkEditTextView).performClick();
        EditText edit = list.getChildAt(0).findViewById(R.id.bkEditDescription);
        edit.setText("My start");
        // Enter commits the new title; the stored bookmark and the row both change only after it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        advance(300);
        assertEquals("My start", bookmarks.getBookmarks(TEST_PACKAGE).get(0).title);
        assertEquals("My start", title(list));

        // open: a tap on the right end of the closed row starts the page with its own title and stored position
        drag(list, list.getWidth() - 20, list.getWidth() - 20, y);
        assertTrue(bookmarks.hasBookmark(TEST_PACKAGE, "dm/start.html"));
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("dm/start.html", open.getStringExtra("CONTENT_FILE"));
        // The intent carries the page's own title, not the renamed "My start".
        assertEquals("Starting the engine", open.getStringExtra("CONTENT_TITLE"));
        page = Robolectric.buildActivity(ContentViewActivity.class, open).setup().get();
        advance(300);

        // unstar on the page: the open list drops the row; star again: it comes back
        View star = page.findViewById(R.id.create_bookmark_button);
        star.performClick();
        assertFalse(bookmarks.hasBookmarks(TEST_PACKAGE));
        // The list screen is still open and drops the row with no reload.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        star.performClick();
        advance(300);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

        // delete: slide the first row left, tap the bin
        Intent brake = new Intent(app(), ContentViewActivity.class).putExtra("CONTENT_FILE", "dm/brake.html");
        Robolectric.buildActivity(ContentViewActivity.class, brake).setup().get()
                .findViewById(R.id.create_bookmark_button).performClick();
        advance(300);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The brake page was starred last and is now the first row; dragging it 190 px left shows
        // its bin.
        drag(list, 250, 60, y);
        list.getChildAt(0).findViewById(R.id.bkDelete).performClick();
        advance(300);
        assertFalse(bookmarks.hasBookmark(TEST_PACKAGE, "dm/brake.html"));
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

        // a tap on the right end of the closed row now first opens it, and never reaches its hidden bin
        drag(list, list.getWidth() - 20, list.getWidth() - 20, y);
        assertTrue(bookmarks.hasBookmark(TEST_PACKAGE, "dm/start.html"));
        assertEquals("dm/start.html", shadowOf(app()).getNextStartedActivity().getStringExtra("CONTENT_FILE"));
    }
}
