/*
 * Drives an expandable list of FAQ sections from FaqStore: each group is a section, its children
 * are that section's questions, and tapping a question opens its HTML answer in a WebView below
 * it. Every section has its own FaqFilter; applyFilter runs them all, and each
 * FaqFilterCompleteListener replaces that section's pair in sections with the filtered questions
 * and writes the hit count into searchHits, while originalSections keeps the unfiltered pairs for
 * restoring. getChildView looks each answer up by the question's index in the store, colors the
 * matched search term red, and uses expandedKeys so recycled rows show the right open or closed
 * state. getGroupView draws the header icon, title and a count shown only when the section has
 * hits.
 */
package de.garvatia.gtk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.WebViewHelper;
import de.garvatia.gtk.data.FaqStore;
import de.garvatia.gtk.filter.FaqFilter;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

import java.util.ArrayList;
import java.util.Arrays;

public final class FaqExpandableAdapter extends BaseExpandableListAdapter
{
    /* Fields */

    private Context context;

    /**
     * Keys "group_child" of child rows whose answer is open, checked whenever a row view is bound
     * so a reused view gets the state of its new position.
     */
    private ArrayList<String> expandedKeys = new ArrayList<>();

    /**
     * One filter per section, at the same index as sections; FaqFilterCompleteListener reads its
     * results and getChildView its terms and prefixMatch.
     */
    public FaqFilter[] filters;
    /**
     * Hit count per group position, written by FaqFilterCompleteListener; five slots, all zero
     * until a search completes.
     */
    int[] searchHits = { 0, 0, 0, 0, 0 };

    /**
     * Unfiltered (title, questions) pairs, put back by the listener when a filter has no results
     * list.
     */
    Pair<String, String[]>[] originalSections;
    /**
     * The pairs the list actually shows; after a search each entry is a pair holding only the
     * matching questions.
     */
    Pair<String, String[]>[] sections;


    /* Public Methods */

    public FaqExpandableAdapter(Context context)
    {
        FaqStore store = FaqStore.getInstance();

        this.context = context;
        // One slot per section name in the store.
        this.sections = new Pair[store.names.length];
        this.filters = new FaqFilter[store.names.length];

        for (int i = 0; i < store.names.length; i++)
        {
            // The filter runs over the question texts of the section.
            filters[i] = new FaqFilter(FaqStore.getInstance().getQuestions(i));

            String[] questions = store.getQuestions(i);
            sections[i] = new Pair<>(store.names[i], questions);
        }

        // A shallow copy is enough: the listener replaces entries of sections with new Pair
        // objects and never changes a pair, so originalSections keeps pointing at the unfiltered
        // ones.
        this.originalSections = this.sections.clone();
    }

    /**
     * Runs every section filter with the search text; each FaqFilterCompleteListener then shows
     * that section's hits.
     */
    public void applyFilter(String text)
    {
        for (int i = 0; i < filters.length; i++)
        {
            // Each listener carries its section index, so every result is written back to its own
            // section.
            filters[i].filter(text, new FaqFilterCompleteListener(this, i));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Reads from the current, possibly filtered, question list.
        return this.sections[groupPosition].second[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions, in line with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildViewHolder holder;
        View row = convertView;

        try
        {
            // Identifies the row by its positions for the expandedKeys lookup.
            final String key = groupPosition + "_" + childPosition;

            // Views are inflated and cached only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.connect_faq_phone_section_content_list_item, null);

                holder = new ChildViewHolder();
                holder.questionLabel = (TextView) row.findViewById(R.id.question_label);
                holder.questionIcon = (ImageView) row.findViewById(R.id.question_icon);
                holder.answerView = (WebView) row.findViewById(R.id.answer_view);
                row.setTag(holder);
            }
            else
            {
                holder = (ChildViewHolder) row.getTag();
            }

            // Plain text first; the highlight loop below replaces it with a colored span when a
            // term matches.
            holder.questionLabel.setText(this.sections[groupPosition].second[childPosition]);

            // The answer is read at the store index of the shown question, which after filtering
            // differs from childPosition.
            final String content = FaqStore.getInstance().getAnswers(groupPosition)[Arrays.asList(FaqStore.getInstance().getQuestions(groupPosition)).indexOf(this.sections[groupPosition].second[childPosition])];
            // The answer is HTML loaded with no base URL and decoded as UTF-8.
            holder.answerView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "UTF-8", null);
            // A fresh client is set on every bind so link handling uses this adapter's context.
            holder.answerView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    try
                    {
                        // The loaded page is handed to WebViewHelper before the default handling
                        // runs.
                        WebViewHelper.onPageLoaded(view);

                        super.onPageFinished(view, url);
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                {
                    try
                    {
                        // Every link tapped inside an answer goes to an ACTION_VIEW intent;
                        // returning true keeps the WebView from loading it itself.
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        context.startActivity(intent);
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });

            // Each pass builds a fresh span from the plain question, so when several terms match
            // only the last one stays red.
            if (this.filters[groupPosition].terms.size() > 0)
            {
                for (String filterTerm : this.filters[groupPosition].terms)
                {
                    String lowerQuestion = this.sections[groupPosition].second[childPosition].toLowerCase();
                    filterTerm = filterTerm.toLowerCase();
                    if (lowerQuestion.contains(filterTerm))
                    {
                        // Example: term "wi" in "use wifi" gives begin 4 and end 6.
                        int begin = lowerQuestion.indexOf(filterTerm);
                        int end = begin + filterTerm.length();

                        // For a prefix match on a question that starts with the term, the loop
                        // moves to later occurrences until one ends at a space and starts a word.
                        // Example: "wifi wi setup" with "wi" starts at 0..2, where charAt(2) is
                        // 'f', so it searches from 2, finds 5..7 with spaces on both sides and
                        // highlights that.
                        if (this.filters[groupPosition].prefixMatch)
                        {
                            // the result must have been a prefix match, so we need to highlight all text until the next whitespace
                            if (lowerQuestion.contains(" "))
                            {
                                if (lowerQuestion.startsWith(filterTerm))
                                {
                                    while (lowerQuestion.charAt(end) != ' ' || (begin > 0 && lowerQuestion.charAt(begin -1) != ' '))
                                    {
                                        begin = lowerQuestion.indexOf(filterTerm, end);
                                        end = begin + filterTerm.length();
                                    }
                                }
                            }
                        }

                        Spannable spanRange = new SpannableString(this.sections[groupPosition].second[childPosition]);
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted
                        // at either edge.
                        spanRange.setSpan(new ForegroundColorSpan(Color.RED), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.questionLabel.setText(spanRange, TextView.BufferType.SPANNABLE);
                    }
                }
            }

            // check for expanded state here
            if (holder.answerView.getVisibility() == View.VISIBLE && !expandedKeys.contains(key))
            {
                // The reused view still shows an open answer, but this position is not expanded,
                // so it is closed.
                styleIndicator(false, holder);
            }
            else if (holder.answerView.getVisibility() != View.VISIBLE && expandedKeys.contains(key))
            {
                // This position was expanded but the reused view is closed, so it is reopened.
                styleIndicator(true, holder);
            }

            // Final copy so the click listener can capture the holder.
            final ChildViewHolder finalHolder = holder;
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Send tracking info
                        EventLogger.getInstance().logEvent(
                                TrackingConstants.EventType.FAQ,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.FAQ_ENTRY,
                                TrackingConstants.EventLabel.FAQ_QUESTION,
                                "'\"faqtopic\":\"" + sections[groupPosition].first + "\",\"faqtitle\":\""
                                        + finalHolder.questionLabel.getText().toString() + "\"'"
                        );

                        // Opens a GONE answer and closes any other; the visibility read right
                        // after the toggle decides whether the key is added or removed, so this
                        // call must come first.
                        styleIndicator(finalHolder.answerView.getVisibility() == View.GONE, finalHolder);
                        if (finalHolder.answerView.getVisibility() == View.VISIBLE)
                        {
                            expandedKeys.add(key);
                        }
                        else
                        {
                            expandedKeys.remove(key);
                        }
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Throwable e)
        {
            // On any failure the row is replaced by an error TextView, first with the localized
            // techErrorOnViewCreate text and, if that fails too, with the exception message.
            System.gc();
            e.printStackTrace();
            try
            {
                Context context = row.getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                TextView textView = new TextView(row.getContext());
                textView.setText(e.getMessage());
                return textView;
            }
        }

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Size of the current, possibly filtered, question list of this section.
        return this.sections[groupPosition].second.length;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return getSectionTitle(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.sections.length;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        SectionViewHolder holder;

        // Layout, header colors and holder are set up only when a new header view is inflated;
        // recycled views reuse the tagged holder.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.connect_faq_section_list_item, null);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.faqHeader));

            holder = new SectionViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.section_layout);
            holder.hitsView = (TextView) convertView.findViewById(R.id.section_search_hits);
            holder.decorator = (ImageView) convertView.findViewById(R.id.section_decorator);
            holder.label = (TextView) convertView.findViewById(R.id.section_label);
            holder.label.setTextColor(context.getResources().getColor(R.color.white));
            holder.icon = (ImageView) convertView.findViewById(R.id.section_icon);

            convertView.setTag(holder);
        }
        else
        {
            holder = (SectionViewHolder) convertView.getTag();
        }

        // Add header icon
        switch (groupPosition)
        {
            // The icon follows the group position: 1 to 4 have fixed icons, while 0 and anything
            // above 4 get the general one.
            case 1:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_usage));
                break;
            case 2:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_management));
                break;
            case 3:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_trouble));
                break;
            case 4:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_other));
                break;
            default:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.faq_sec_icon_general));
        }

        // Set icon color
        holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);

        final SectionViewHolder capturedHolder = holder;
        // The listener only flips the decorator and returns false, so the touch still reaches the
        // list and the group expands or collapses as usual; each bind replaces the listener.
        holder.layout.setOnTouchListener(new View.OnTouchListener()
        {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    try
                    {
                        // Toggle the decorator on each touch
                        if (capturedHolder.decorator.getVisibility() != View.VISIBLE)
                        {
                            capturedHolder.decorator.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            capturedHolder.decorator.setVisibility(View.INVISIBLE);
                        }
                        // Keeps the decorator at least as tall as the header row at the time of
                        // the touch.
                        capturedHolder.decorator.setMinimumHeight(v.getHeight());
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }

                    return false;
                }
        });

        // Add title
        holder.label.setText(getSectionTitle(groupPosition));

        // Add item count
        String caption = String.valueOf(this.sections[groupPosition].second.length);
        // The caption is the number of questions the section now shows, which after a search
        // equals its hit count.
        holder.hitsView.setText(caption);
        // Shown only while a search has found at least one hit here; before any search every entry
        // is zero, so the count stays hidden.
        if (searchHits[groupPosition] > 0)
        {
            holder.hitsView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.hitsView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


    /* Private Methods */

    private String getSectionTitle(int position)
    {
        return this.sections[position].first;
    }

    /**
     * true opens the answer and gives the arrow a 180 degree turn with the filled circle; false
     * hides the answer as GONE, which is the value the click handler tests to decide the next
     * toggle.
     */
    private void styleIndicator(boolean state, ChildViewHolder holder)
    {
        try
        {
            if (state)
            {
                holder.answerView.setVisibility(View.VISIBLE);
                holder.questionIcon.setRotation(180);
                holder.questionIcon.setColorFilter(context.getResources().getColor(R.color.white));
                holder.questionIcon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_filled));
                holder.questionIcon.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));
            }
            else
            {
                holder.answerView.setVisibility(View.GONE);
                holder.questionIcon.setRotation(0);
                holder.questionIcon.setColorFilter(context.getResources().getColor(R.color.backgroundText));
                holder.questionIcon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_thin_grey));
                holder.questionIcon.setBackgroundTintList(context.getResources().getColorStateList(R.color.backgroundText));
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }


    /* View Holder Class */

    private static final class ChildViewHolder
    {
        TextView questionLabel;
        ImageView questionIcon;
        WebView answerView;
    }

    /**
     * Caches a header view's children, stored in the view's tag for reuse.
     */
    private static final class SectionViewHolder
    {
        RelativeLayout layout;
        TextView hitsView;
        ImageView decorator;
        TextView label;
        ImageView icon;
    }
}
