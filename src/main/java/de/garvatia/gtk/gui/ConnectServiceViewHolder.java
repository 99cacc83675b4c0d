/*
 * Holds the child views of one connect-service row. They are found once, at construction, so the
 * adapter can bind rows without searching the view tree each time.
 */
package de.garvatia.gtk.gui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

public final class ConnectServiceViewHolder extends RecyclerView.ViewHolder
{
    public RelativeLayout contentButtonLayout;
    private RelativeLayout connectIconLayout;
    public TextView nameView;
    public ImageView addIcon;
    public ImageView arrowIcon;
    public ProgressBar progressBar;

    public ConnectServiceViewHolder(View view)
    {
        super(view);
        // A failed cast is only printed. Every field after the failing lookup stays null, so
        // binding code must allow for that.
        try
        {
            contentButtonLayout = ((RelativeLayout) (view.findViewById(R.id.contentButtonLayout)));
            connectIconLayout = ((RelativeLayout) (view.findViewById(R.id.connectServiceIconLayout)));
            nameView = ((TextView) (view.findViewById(R.id.connectServiceName)));
            addIcon = ((ImageView) (view.findViewById(R.id.connectServiceImageAdd)));
            arrowIcon = ((ImageView) (view.findViewById(R.id.connectServiceImageArrow)));
            progressBar = ((ProgressBar) (view.findViewById(R.id.connectServiceProgess)));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
