package de.garvatia.cui.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;
import de.garvatia.cui.CuiStyle;

/**
 * A view holder with a title and a body text
 */
public final class TitleViewHolder extends BaseViewHolder {
    private RelativeLayout rootLayout;
    public TextView titleView;
    public TextView bodyView;

    /**
     * Creates the view holder and looks up its views
     *
     * @param itemView The view which holds the items
     */
    public TitleViewHolder(View itemView) {
        super(itemView);

        try {
            // Lookups and styling share one try block, so a missing view skips every later step.
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
            titleView = (TextView) itemView.findViewById(R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);

            // Minimum width is set before the padding, on the same root layout.
            applyMinWidth(rootLayout);
            applyPadding(rootLayout, true);

            // Both text views use the shared typeface from CuiStyle.
            titleView.setTypeface(CuiStyle.getTypeface());
            bodyView.setTypeface(CuiStyle.getTypeface());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the visibility for the title view
     *
     * @param visibility The visibility for the title view
     */
    public final void setTitleVisibility(int visibility){
        try{
            // A missing title view leaves the visibility unchanged instead of throwing.
            titleView.setVisibility(visibility);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Sets the visibility for the body view
     *
     * @param visibility The visibility for the body view
     */
    public final void setBodyVisibility(int visibility){
        try{
            // A missing body view leaves the visibility unchanged instead of throwing.
            bodyView.setVisibility(visibility);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }
}
