/*
 * Tablet FAQ screen: a section list, an expandable list with the questions of the tapped section,
 * and a search field that filters all sections at once. Each section has its own FaqListAdapter,
 * built up front and indexed by section position. Tapping a section swaps that adapter into the
 * question list, and each keystroke filters every adapter. selectedIndex remembers the highlighted
 * section row so the next tap can undo its styling. Question taps are logged with the section
 * title and question text.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.FaqListAdapter;
import de.garvatia.gtk.adapter.SectionAdapter;
import de.garvatia.gtk.data.FaqStore;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

/**
 * This activity displays tablet specific layout of FAQ section
 * 
 */

public class ConnectFAQTabletActivity extends BaseFaqActivity {

	/**
	 * One {@link FaqListAdapter} per FAQ section, holding the questions of that section
	 */
	private FaqListAdapter[] sectionAdapters;
	/**
	 * Defines the position of selected section
	 */
	private int selectedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.connect_faq_tablet_layout);

			// views must be set before any listener runs, since all of them read its fields.
			views = new FaqTabletViews();
			views.tocList = (ListView) findViewById(R.id.faq_toc);
			views.contentList = (ExpandableListView) findViewById(R.id.faq_content_view);
			views.searchInput = (EditText) findViewById(R.id.faq_search_input);

			SectionAdapter sectionAdapter = new SectionAdapter(
					this, FaqStore.getInstance().names);
			views.tocList.setAdapter(sectionAdapter);
			sectionAdapters = new FaqListAdapter[FaqStore.getInstance().names.length];
			for (int i=0; i < sectionAdapter.getCount(); i++) {
				// Entry i of sectionAdapters belongs to row i of the section list; the click and
				// search listeners both rely on this.
				sectionAdapters[i] = new FaqListAdapter(this, i);
			}

			views.tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
					try {
						//remove previously selected item decorator
						// getChildAt counts the visible rows only; a row scrolled off screen gives
						// null and is left as it is.
						View selectedView = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition());
						// selectedIndex starts at -1, so the first tap skips this reset.
						if (selectedIndex >= 0 && selectedView != null) {
							selectedView.findViewById(R.id.section_decorator).setVisibility(View.INVISIBLE);
							selectedView.setBackgroundColor(getResources().getColor(R.color.white));
						}
						//select new item
						view.findViewById(R.id.section_decorator).setVisibility(View.VISIBLE);
						view.setBackgroundColor(getResources().getColor(R.color.background_tablet));

						// The section title is read from the tapped row and captured for the
						// tracking detail of every question tapped in this section.
						final String sectionTitle = ((TextView) view.findViewById(R.id.section_label)).getText().toString();
						// The adapter object is reused, so a search filter already applied to this
						// section still holds when it is shown.
						views.contentList.setAdapter(sectionAdapters[position]);
						// The group listener is set again on each tap so that it captures the
						// current section's title and position.
						views.contentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

								try {
									TextView question = (TextView) v.findViewById(R.id.question_label);
									if (question != null) {
										String faqTitle = question.getText().toString();
										EventLogger.getInstance().logEvent(
												TrackingConstants.EventType.UserInteraction,
												TrackingConstants.TrackingAction.Select,
												TrackingConstants.TrackingTarget.Faq,
												TrackingConstants.EventLabel.FaqQuestion,
												"'\"faqtopic\":\"" + sectionTitle + "\",\"faqtitle\":\"" + faqTitle + "\"'");
									}
									ImageView faqItemIcon = (ImageView) v.findViewById(R.id.question_icon);
									if (faqItemIcon != null) {
										// A rotation of exactly 0 gives true, any other rotation
										// false; the flag and the icon are passed to the section
										// adapter's styleIndicator.
										final boolean isExpanded = faqItemIcon.getRotation() == 0;
										sectionAdapters[position].styleIndicator(isExpanded, faqItemIcon);
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}

								// Returning false lets ExpandableListView do its own expand or
								// collapse after the logging and icon styling.
								return false;
							}
						});

						// Stored last, so the next tap can remove this row's highlight.
						selectedIndex = position;
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			});

			views.searchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					try {

                        // Every section is filtered, not only the shown one, so the hit counts on
                        // all section rows stay current.
                        for (int layoutIndex = 0; layoutIndex < sectionAdapters.length; layoutIndex++) {
	                        final FaqListAdapter adapter = sectionAdapters[layoutIndex];
	                        // The index is copied into a final local so the listener can use it
	                        // for FaqStore lookups and for finding the section row.
	                        final int position = layoutIndex;
                            Filter filter = adapter.getFilter();
                            // Filter does its work off the calling thread and calls
                            // onFilterComplete once it is done, so each section finishes
                            // independently.
                            filter.filter(s, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    // The filtered answers replace the adapter's answers, each with
                                    // its question (the filter keeps the store order); with no
                                    // active filter both lists are complete again.
                                    if (adapter.filter.results != null) {
                                        String[] items = new String[adapter.filter.results.size()];
                                        adapter.answers = adapter.filter.results.toArray(items);
                                        String[] answers = FaqStore.getInstance().getAnswers(position);
                                        adapter.questions = new String[items.length];
                                        // Two indices walk the store lists. With store answers
                                        // [A,B,C] and results [A,C]: j=0 matches A, so question 0
                                        // is stored; j=1 (B) is skipped; j=2 matches C, so
                                        // question 2 is stored. The loop stops once every result
                                        // has its question.
                                        for (int i = 0, j = 0; i < items.length; j++) {
                                            if (answers[j].equals(items[i])) adapter.questions[i++] = FaqStore.getInstance().getQuestions(position)[j];
                                        }
                                        // Redraws the question list if this adapter is the one
                                        // being shown.
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        adapter.answers = FaqStore.getInstance().getAnswers(position);
                                        adapter.questions = FaqStore.getInstance().getQuestions(position);
                                        adapter.notifyDataSetChanged();
                                    }

                                    // getChildAt counts the visible rows only; a scrolled-off
                                    // section has no row to update.
                                    View row = views.tocList.getChildAt(position - views.tocList.getFirstVisiblePosition());
                                    if (row == null)
                                        return;
                                    TextView numberLabel = (TextView) row.findViewById(R.id.section_search_hits);
                                    int visibility = View.VISIBLE;
                                    // The hit label is hidden when the section has no match or the
                                    // field is empty; otherwise 3 matching groups show "3". It
                                    // reads the field's current text, not s.
                                    if ((adapter.getGroupCount() == 0) || (views.searchInput.getText().length() == 0)) {
                                        visibility = View.INVISIBLE;
                                    } else {
                                        numberLabel.setText(String.valueOf(adapter.getGroupCount()));
                                    }
                                    numberLabel.setVisibility(visibility);
                                }
                            });
                        }
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appearance of ConnectFAQTabletActivity
	 */
	private static final class FaqTabletViews {

		/**
		 * {@link ListView} which hold all FAQ sections
		 */
		ListView tocList;
		/**
		 * {@link ExpandableListView} which hold
		 * all FAQ questions
		 */
		ExpandableListView contentList;
		/**
		 * {@link EditText} which represents search field
		 */
		EditText searchInput;
	}

	/**
	 * {@link FaqTabletViews}
	 */
	private FaqTabletViews views;
}
