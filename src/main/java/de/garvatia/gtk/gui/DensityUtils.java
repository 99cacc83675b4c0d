/*
 * Converts dp to whole pixels by scaling with densityDpi/160. For example, 10 dp at 480 dpi gives
 * 30 px.
 */
package de.garvatia.gtk.gui;

import android.content.Context;

public final class DensityUtils
{
    public static int dpToPx(float dp, Context context)
    {
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160F));
    }
}
