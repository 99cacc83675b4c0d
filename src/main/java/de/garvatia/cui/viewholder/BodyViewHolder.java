package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * A view holder with a body text
 */
public final class BodyViewHolder extends BaseViewHolder {
    private RelativeLayout rootLayout;
    public TextView bodyView;

    /**
     * Creates the view holder and looks up its views
     *
     * @param itemView The view which holds the items
     */
    public BodyViewHolder(View itemView) {
        super(itemView);

        try {
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
            bodyView = (TextView) itemView.findViewById(R.id.body);

            // Right-aligned, so the wide padding goes on the left; no minimum width is applied.
            applyPadding(rootLayout, false);

            bodyView.setTypeface(CuiStyle.getTypeface());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
