/*
 * Tests the Connect FAQ search on the phone activity and on the tablet one (sw720dp-land). Each
 * test fetches the FAQ first, builds the activity, types into the search field and then waits on
 * the adapter's counts, because the filtered lists arrive after setText returns. The checks cover
 * the per-section hit badges, whether an answer stays with its own question, the span that marks
 * the hit, and whether clearing the query brings the full lists back.
 */
package de.garvatia.gtk;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.FaqListAdapter;
import de.garvatia.gtk.data.DownloadPackage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectFaqTest extends AppTestCase {

    @Test
    public void phoneSearchShowsTheHitsPerSectionAndEachHitOpensItsOwnAnswer() throws Exception {
        fetchFaq();
        ConnectFAQPhoneActivity faq = Robolectric.buildActivity(ConnectFAQPhoneActivity.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_content_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Before any search, section 0 holds two questions.
        assertEquals(2, adapter.getChildrenCount(0));

        EditText search = faq.findViewById(R.id.faq_search_input);
        search.setText("cars");
        // Polls for up to 5 seconds, because a count of 1 shows the filter has been applied.
        settleUntil(() -> adapter.getChildrenCount(0) == 1, 5000);
        assertEquals("Which cars have Connect?", adapter.getChild(0, 0));
        // Section 1 has no question with the term, so its child count drops to 0.
        assertEquals(0, adapter.getChildrenCount(1));
        TextView hits = adapter.getGroupView(0, false, null, list).findViewById(R.id.section_search_hits);
        assertEquals("1", hits.getText().toString());
        assertEquals(View.VISIBLE, hits.getVisibility());
        WebView answer = adapter.getChildView(0, 0, true, null, list).findViewById(R.id.answer_view);
        // Reading the WebView's last loaded data shows that the remaining hit at (0, 0) opens its
        // own answer.
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("model year 2019"));

        search.setText("");
        // The empty query restores both sections: 2 questions in section 0 and 1 in section 1.
        settleUntil(() -> adapter.getChildrenCount(0) == 2, 5000);
        assertEquals(1, adapter.getChildrenCount(1));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletSearchKeepsEachAnswerWithItsQuestionAndClearingBringsAllBack() throws Exception {
        fetchFaq();
        ConnectFAQTabletActivity faq = Robolectric.buildActivity(ConnectFAQTabletActivity.class).setup().get();
        // Moves the clock on so that a layout pass gives the section list rows to click.
        advance(100);
        ListView sections = faq.findViewById(R.id.faq_toc);
        shadowOf(sections).performItemClick(0);
        FaqListAdapter adapter = (FaqListAdapter) ((ExpandableListView) faq.findViewById(R.id.faq_content_view)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());

        // the tablet searches the answers
        EditText search = faq.findViewById(R.id.faq_search_input);
        search.setText("model year");
        // On the tablet the groups are the questions, so the group count itself falls from 2 to 1,
        // even though "model year" appears only in an answer.
        settleUntil(() -> adapter.getGroupCount() == 1, 5000);
        assertEquals("Which cars have Connect?", adapter.getGroup(0));
        assertEquals("<p>Cars of model year 2019 and later.</p>", adapter.getChild(0, 0));
        assertEquals("1", ((TextView) sections.getChildAt(0).findViewById(R.id.section_search_hits)).getText().toString());

        search.setText("");
        settleUntil(() -> adapter.getGroupCount() == 2, 5000);
        // After clearing, group 0 pairs with its own answer again, not with the one shown at that
        // position while filtered.
        assertEquals("What is Connect?", adapter.getGroup(0));
        assertEquals("<p>Connect links your car with your phone.</p>", adapter.getChild(0, 0));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletSearchShowsAQuestionThatOnlyBeginsWithTheTermItsAnswerHolds() throws Exception {
        fetchFaq();
        ConnectFAQTabletActivity faq = Robolectric.buildActivity(ConnectFAQTabletActivity.class).setup().get();
        advance(100);
        shadowOf((ListView) faq.findViewById(R.id.faq_toc)).performItemClick(2);
        ExpandableListView questions = faq.findViewById(R.id.faq_content_view);

        ((EditText) faq.findViewById(R.id.faq_search_input)).setText("nav");
        // A fixed settle is used here because no count is polled.
        settle(500);
        Spanned question = (Spanned) ((TextView) questions.getChildAt(0).findViewById(R.id.question_label)).getText();
        assertEquals("Navigation offline?", question.toString());
        ForegroundColorSpan hit = question.getSpans(0, question.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, question.getSpanStart(hit));
        // The span ends at 3, covering only "Nav", so a term that merely begins a word is
        // highlighted by its own length.
        assertEquals(3, question.getSpanEnd(hit));
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletSectionsScrolledOffScreenStillSwitchAndCountTheirHits() throws Exception {
        fetchFaq();
        ConnectFAQTabletActivity faq = Robolectric.buildActivity(ConnectFAQTabletActivity.class).setup().get();
        advance(100);
        // a section list one row high, as a long one is on a small screen
        ListView sections = faq.findViewById(R.id.faq_toc);
        // With the list one row high, getChildAt(0) is whatever section is scrolled into view.
        sections.getLayoutParams().height = sections.getChildAt(0).getHeight();
        sections.requestLayout();
        ExpandableListView content = faq.findViewById(R.id.faq_content_view);
        sections.setSelection(1);
        advance(100);
        // The only visible row is passed with position 1, so the click switches to section 1
        // although its view is child 0.
        sections.performItemClick(sections.getChildAt(0), 1, 1);
        sections.setSelection(0);
        advance(100);
        sections.performItemClick(sections.getChildAt(0), 0, 0);
        // After switching back, section 0's two questions show, while section 1 is scrolled off.
        assertEquals(2, content.getExpandableListAdapter().getGroupCount());

        sections.setSelection(1);
        advance(100);
        ((EditText) faq.findViewById(R.id.faq_search_input)).setText("download");
        settle(500);
        TextView hits = sections.getChildAt(0).findViewById(R.id.section_search_hits);
        // Section 1's badge counts its hit even though section 0 is the one whose questions are
        // shown.
        assertEquals("1", hits.getText().toString());
        assertEquals(View.VISIBLE, hits.getVisibility());
    }

    /** The car's sync fetches the FAQ the catalogue names, as after a package download. */
    private static void fetchFaq() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waits for the launcher's first start to load a catalogue that names the test package.
        settleUntil(() -> app().getContentManager().getPackageByName(TEST_PACKAGE) != null, 15000);
        app().getContentManager().getPackageByName(TEST_PACKAGE).syncAsync(null, null, null);
        // Polls DownloadPackage.hasFaq for up to 15 seconds after the sync starts.
        settleUntil(DownloadPackage::hasFaq, 15000);
    }
}
