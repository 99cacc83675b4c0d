/*
 * Shows the questions and answers of a single FAQ section as an expandable list in which each
 * group is one question and its only child is the answer HTML in a WebView. Both arrays come from
 * FaqStore by section index at construction. getFilter hands out a FaqFilter built over the
 * section's answers, and getGroupView reads that filter's terms and prefixMatch to paint a
 * matching part of each question red and styles the arrow icon from the list's expanded state.
 */
package de.garvatia.gtk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.FaqStore;
import de.garvatia.gtk.filter.FaqFilter;

/**
 * Custom implementation for BaseExpandableListAdapter to show FAQ section list.
 *
 */

public final class FaqListAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Answer i belongs to question i; both are indexed by group position.
     */
    public String[] answers;
    public String[] questions;

    public FaqFilter filter;

    private Context context;


    /* Public Methods */

    public FaqListAdapter(Context context, int sectionIdx)
    {
        this.context = context;
        this.answers = FaqStore.getInstance().getAnswers(sectionIdx);
        this.questions = FaqStore.getInstance().getQuestions(sectionIdx);
        // The filter is built over the answer texts, while getGroupView applies its terms to the
        // question texts.
        this.filter = new FaqFilter(FaqStore.getInstance().getAnswers(sectionIdx));
    }

    /**
     * true gives the arrow a 180 degree turn with the filled circle, false the outline look;
     * getGroupView calls it with the group's expanded state.
     */
    public void styleIndicator(final boolean state, final ImageView icon)
    {
        try
        {
            if (state)
            {
                icon.setRotation(180);
                icon.setColorFilter(context.getResources().getColor(R.color.white));
                icon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_filled));
                icon.setBackgroundTintList(context.getResources().getColorStateList(R.color.cardview_dark_background));
            }
            else
            {
                icon.setRotation(0);
                icon.setColorFilter(context.getResources().getColor(R.color.backgroundText));
                icon.setBackground(context.getResources().getDrawable(R.drawable.background_circle_thin_grey));
                icon.setBackgroundTintList(context.getResources().getColorStateList(R.color.backgroundText));
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Chosen by group alone, since each group has exactly one child.
        return answers[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View row = convertView;

        try
        {
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.content_webview, null);
            }

            WebView webView = (WebView) row.findViewById(R.id.contentWebView);
            // Margins of 15 pixels on each side, set again on every bind.
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            marginLayoutParams.leftMargin = 15;
            marginLayoutParams.rightMargin = 15;
            webView.setLayoutParams(marginLayoutParams);
            // The answer belonging to this question, loaded as UTF-8 HTML.
            webView.loadData(answers[groupPosition], "text/html;  charset=utf-8", "UTF-8");
        }
        catch (Throwable e)
        {
            // On any failure the row is replaced by an error TextView, first with the localized
            // text, then with the exception message.
            System.gc();
            e.printStackTrace();
            try
            {
                Context context = row.getContext();
                TextView textView = new TextView(context);
                textView.setText(context.getText(R.string.techErrorOnViewCreate));
                return textView;
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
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
        // Every question has exactly one child, its answer.
        return 1;
    }

    @Override
    public Filter getFilter()
    {
        return this.filter;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return questions[groupPosition];
    }

    @Override
    public int getGroupCount()
    {
        // Group count comes from the answers, so questions needs at least as many entries.
        return answers.length;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View row = convertView;

        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.connect_faq_list_item, null);
        }

        ImageView icon = (ImageView) row.findViewById(R.id.question_icon);
        TextView questionText = (TextView) row.findViewById(R.id.question_label);
        String question = questions[groupPosition];
        if (questionText != null)
        {
            questionText.setText(question);
        }

        // Each matching term rebuilds the span from the plain question, so with several matches
        // only the last term stays red.
        if (this.filter.terms.size() > 0)
        {
            for (String filterTerm : this.filter.terms)
            {
                String lowerQuestion = question.toLowerCase();
                filterTerm = filterTerm.toLowerCase();
                if (lowerQuestion.contains(filterTerm))
                {
                    // Example with prefixMatch: "wifi and wi" with "wi" starts at 0..2, where
                    // charAt(2) is 'f'; the next occurrence is 9..11, end equals the length, so
                    // the loop stops and 9..11 is highlighted.
                    int begin = lowerQuestion.indexOf(filterTerm);
                    int end = begin + filterTerm.length();

                    if (this.filter.prefixMatch)
                    {
                        // the result must have been a prefix match, so we need to highlight all text until the next whitespace
                        if (lowerQuestion.contains(" "))
                        {
                            if (lowerQuestion.startsWith(filterTerm))
                            {
                                // Looks for a match bounded by spaces or ending the question; with
                                // no such match, the last match found stays highlighted.
                                while (end < lowerQuestion.length() && (lowerQuestion.charAt(end) != ' ' || (begin > 0 && lowerQuestion.charAt(begin -1) != ' ')))
                                {
                                    if (lowerQuestion.indexOf(filterTerm, end) < 0)
                                        break;
                                    begin = lowerQuestion.indexOf(filterTerm, end);
                                    end = begin + filterTerm.length();
                                }
                            }
                        }
                    }

                    Spannable spanRange = new SpannableString(question);
                    spanRange.setSpan(new ForegroundColorSpan(Color.RED), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    questionText.setText(spanRange, TextView.BufferType.SPANNABLE);
                }
            }
        }

        // The expanded state is read from the hosting ExpandableListView so a recycled row shows
        // the right arrow; with any other parent the icon is left as it is.
        if (parent instanceof ExpandableListView)
        {
            ExpandableListView lv = (ExpandableListView) parent;
            if (icon != null)
            {
                styleIndicator(lv.isGroupExpanded(groupPosition), icon);
            }
        }

        return row;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Answer rows cannot be selected.
        return false;
    }
}
