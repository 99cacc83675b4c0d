package de.garvatia.cui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.garvatia.cui.CuiStyle;
import de.garvatia.cui.util.DisplayUtils;

/**
 * A base class that contains helper methods for each view holder
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static caches shared by all view holders, computed once from the first context and never
     * recomputed after rotation.
     */
    private static int sidePadding = -1;
    private static int minWidth = -1;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    private int getSidePadding() {
        if (sidePadding == -1) {
            try {
                // With a 1080 pixel wide screen and a scale of 0.25, this gives 810.
                sidePadding = (int) (DisplayUtils.getScreenSize(itemView.getContext()).x * (1 - CuiStyle.getScale()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return sidePadding;
    }

    private int getMinWidth() {
        if (minWidth == -1) {
            try {
                // The minimum width is the screen width times the minimum width ratio, for example 1080
                // times 0.5 gives 540.
                minWidth = (int) (DisplayUtils.getScreenSize(itemView.getContext()).x * CuiStyle.getMinWidthRatio());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return minWidth;
    }

    /**
     * Applies an padding to the view
     *
     * @param view       The view to which the padding should be applied
     * @param leftAlign Is the view left or right aligned?
     */
    protected final void applyPadding(View view, boolean leftAlign) {
        try {
            // Left-aligned views get the large padding on the right, right-aligned views on the
            // left.
            if (leftAlign)
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), getSidePadding(), view.getPaddingBottom());
            else
                view.setPadding(getSidePadding(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a minimum width to the view
     *
     * @param view The view to which the minimum width should be applied
     */
    protected final void applyMinWidth(View view) {
        view.setMinimumWidth(getMinWidth());
    }
}
