package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.garvatia.cui.CuiResources;
import de.garvatia.cui.CuiStyle;

/**
 * A view holder with a text and a content layout
 */
public final class TextContentViewHolder extends BaseViewHolder {
    private RelativeLayout rootLayout;
    private LinearLayout textLayout;
    public TextView textView;
    public LinearLayout contentLayout;

    /**
     * Creates the view holder and looks up its views
     *
     * @param itemView The view which holds the items
     */
    public TextContentViewHolder(View itemView) {
        super(itemView);

        try {
            rootLayout = (RelativeLayout) itemView.findViewById(CuiResources.Id.rootLayout);
            textLayout = (LinearLayout) itemView.findViewById(CuiResources.Id.textLayout);
            textView = (TextView) itemView.findViewById(CuiResources.Id.text);
            contentLayout = (LinearLayout) itemView.findViewById(CuiResources.Id.contentLayout);

            // The minimum width goes on the inner text layout, while the padding goes on the outer
            // root layout.
            applyMinWidth(textLayout);
            applyPadding(rootLayout, true);

            textView.setTypeface(CuiStyle.getTypeface());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
