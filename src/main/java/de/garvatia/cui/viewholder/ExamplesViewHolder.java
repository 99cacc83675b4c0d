package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * A view holder with a title, a body text and a layout for examples
 */
public final class ExamplesViewHolder extends BaseViewHolder {
    public TextView titleView;
    public TextView bodyView;
    public LinearLayout examplesLayout;
    /**
     * Creates the view holder and looks up its views
     *
     * @param itemView The view which holds the items
     */
    public ExamplesViewHolder(View itemView) {
        super(itemView);

        try {
            // Unlike the other holders, no padding or minimum width is applied here.
            titleView = (TextView) itemView.findViewById(R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);
            examplesLayout = (LinearLayout) itemView.findViewById(R.id.examplesLayout);

            titleView.setTypeface(CuiStyle.getTypeface());
            bodyView.setTypeface(CuiStyle.getTypeface());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells whether the examples layout contains any children
     */
    public final boolean hasExamples() {
        try {
            // Returns false when the layout is missing, the same as when it has no children.
            return (examplesLayout.getChildCount() > 0);
        }catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }
}
