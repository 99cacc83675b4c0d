package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * A view holder with a single text
 */
public final class TextViewHolder extends BaseViewHolder {
    private RelativeLayout rootLayout;
    public TextView textView;

    /**
     * Creates the view holder and looks up its views
     *
     * @param itemView The view which holds the items
     */
    public TextViewHolder(View itemView) {
        super(itemView);

        try {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
            textView = (TextView) itemView.findViewById(R.id.text);

            // Padding is applied before the minimum width, unlike in TitleViewHolder, on the same
            // root layout.
            applyPadding(rootLayout, true);
            applyMinWidth(rootLayout);

            textView.setTypeface(CuiStyle.getTypeface());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
