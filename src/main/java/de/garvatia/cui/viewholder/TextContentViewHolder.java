package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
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
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
            textLayout = (LinearLayout) itemView.findViewById(R.id.textLayout);
            textView = (TextView) itemView.findViewById(R.id.text);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);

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
