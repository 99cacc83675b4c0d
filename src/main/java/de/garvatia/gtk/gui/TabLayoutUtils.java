/*
 * Computes a horizontal offset within a TabLayout from the first tab's width and the width of the
 * inactive no-content drawable. With no layout or no tabs it returns a fixed 256.
 */
package de.garvatia.gtk.gui;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.util.StorageManager;

public final class TabLayoutUtils
{
    public static float computeTabOffset(Activity activity, int tabCount, TabLayout tabLayout)
    {
        if (tabLayout != null && tabLayout.getTabCount() > 0)
        {
            // The TabLayout's first child is the strip that holds the tab views, and that strip's
            // first child is the first tab. The first tab's measured width is used when it is
            // present.
            View viewforTabWidth = tabLayout.getChildAt(0);
            if (viewforTabWidth instanceof ViewGroup)
            {
                viewforTabWidth = ((ViewGroup) viewforTabWidth).getChildAt(0);
            }
            else
            {
                viewforTabWidth = null;
            }
            double tabWidth;
            if (viewforTabWidth != null)
            {
                tabWidth = viewforTabWidth.getMeasuredWidth();
            }
            else
            {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // This is the fallback when no tab view is found. It divides the smaller of the
                // screen width and the layout width by tabCount using integer division, e.g.
                // min(1080, 1000) / 3 = 333.
                tabWidth = Math.min(metrics.widthPixels, tabLayout.getMeasuredWidth()) / tabCount;
            }
            System.out.println("tabWidth " + tabWidth);

            // The offset is one and a half tab widths minus half the drawable width, with the half
            // taken by integer division. For example, a 300 px tab and a 61 px drawable give 300 +
            // 150 - 30 = 420.
            return (float) (tabWidth + tabWidth / 2D - StorageManager.getInstance()
                    .decodeResource(R.drawable.nocontent_inactive, 1).getWidth() / 2);
        }
        else
        {
            return 256.0F;
        }
    }
}
