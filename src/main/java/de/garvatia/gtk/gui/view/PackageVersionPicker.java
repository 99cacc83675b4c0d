/*
 * Vertical picker that shows the items of a CarModelAdapter in a RecyclerView with up and down
 * arrow buttons and a linear snap helper. The position field is shared by the arrow clicks and the
 * snap callback; each change moves the list, updates the arrow images and reports the new index to
 * the listener. Arrow clicks do nothing until both an adapter and a listener are set, while
 * getSelectedElement reads the adapter item at the current position.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.CarModelAdapter;
import de.garvatia.gtk.model.NumberedItem;

public class PackageVersionPicker extends LinearLayout {

    private ImageView upButton;
    private ImageView downButton;
    private RecyclerView recyclerView;

    /**
     * The four arrow images are loaded once per instance and swapped between the buttons by
     * setScrollBtnImagesDependingOnPos.
     */
    private Drawable upArrowActive = getResources().getDrawable(R.drawable.arrowup_active);
    private Drawable upArrowInactive = getResources().getDrawable(R.drawable.arrowup_inactive);
    private Drawable downArrowActive = getResources().getDrawable(R.drawable.arrowdown_active);
    private Drawable downArrowInactive = getResources().getDrawable(R.drawable.arrowdown_inactive);

    /**
     * Index of the selected item, kept in step with the list by the arrow handlers and the snap
     * callback.
     */
    private int position = 0;
    private OnPositionChangedListener positionListener;

    public PackageVersionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            final View view = inflater.inflate(R.layout.rolling_chooser, this, true);

            upButton = (ImageView) view.findViewById(R.id.wkdButtonUp);
            downButton = (ImageView) view.findViewById(R.id.wkdButtonDown);
            recyclerView = (RecyclerView) view.findViewById(R.id.wkdVersions);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Click on arrow up
            if (upButton != null) {
                upButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Example: at position 0 the target is -1, so the click returns
                            // without scrolling or notifying.
                            int item = position - 1;
                            if (recyclerView == null || positionListener == null)
                                return;
                            if (item < 0)
                                return;
                            if (item >= recyclerView.getAdapter().getItemCount())
                                return;
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext());
                            smoothScroller.setTargetPosition(item);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            position = item;
                            setScrollBtnImagesDependingOnPos(item);
                            positionListener.onPositionChanged(item);
                        }
                        catch (Throwable t){t.printStackTrace();}
                    }
                });
            }
            // Click on arrow down
            if (downButton != null) {
                downButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Example: with 3 items at position 2 the target is 3, which is not
                            // below the count, so the click does nothing.
                            int item = position + 1;
                            if (recyclerView == null || positionListener == null)
                                return;
                            if (item < 0)
                                return;
                            if (item >= recyclerView.getAdapter().getItemCount())
                                return;
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext());
                            smoothScroller.setTargetPosition(item);
                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            // The position is set right away, not when the smooth scroll ends, so
                            // a quick second click steps from the new index.
                            position = item;
                            setScrollBtnImagesDependingOnPos(item);
                            positionListener.onPositionChanged(item);
                        }
                        catch (Throwable t){t.printStackTrace();}
                    }
                });
            }

            SnapHelper snapHelper = new LinearSnapHelper() {
                @Override
                public View findSnapView(RecyclerView.LayoutManager layoutManager) {
                    View snapView = super.findSnapView(layoutManager);
                    if (snapView != null) {

                        position = layoutManager.getPosition(snapView);
                        setScrollBtnImagesDependingOnPos(position);
                        positionListener.onPositionChanged(position);
                    }
                    return snapView;
                }
            };

            snapHelper.attachToRecyclerView(recyclerView);
        }
        catch (Throwable t){t.printStackTrace();}
    }

    private void setScrollBtnImagesDependingOnPos(int item){
        try{
            // Index 0 is checked first, so with a single item the up arrow is inactive and the
            // down arrow stays active.
            if (item == 0) {
                upButton.setImageDrawable(upArrowInactive);
                downButton.setImageDrawable(downArrowActive);
            } else if (item == recyclerView.getAdapter().getItemCount() - 1) {
                upButton.setImageDrawable(upArrowActive);
                downButton.setImageDrawable(downArrowInactive);
            } else {
                upButton.setImageDrawable(upArrowActive);
                downButton.setImageDrawable(downArrowActive);
            }
        }
        catch (Throwable t){t.printStackTrace();}
    }

    public NumberedItem getSelectedElement() {
        try {
            NumberedItem numberedItem = null;
            if (recyclerView.getAdapter() != null) {
                // The item comes from the current position; its log line shows the title that is
                // being returned.
                numberedItem = getVersionSelectionAdapter().getItem(position);
                if (numberedItem != null)
                    Log.d("RollingChooser", "Selected package version: " + numberedItem.title);
            }
            return numberedItem;
        }
        catch (Throwable t){t.printStackTrace();}
        return null;
    }

    public CarModelAdapter getVersionSelectionAdapter() {
        try {
            // The cast assumes the adapter was set through setAdapter; any failure is printed and
            // null is returned.
            return (CarModelAdapter) recyclerView.getAdapter();
        }
        catch (Throwable t){t.printStackTrace();}
        return null;
    }

    public void setAdapter(CarModelAdapter adapter) {
        // A null adapter is ignored, so the previous adapter stays in place.
        if (recyclerView != null && adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    public void setOnItemSelectedListener(OnPositionChangedListener listener) {
        positionListener = listener;
        // The listener hears 0 immediately, although neither the position nor the arrow images are
        // changed here.
        positionListener.onPositionChanged(0);    // reports the initial position
    }

    public static interface OnPositionChangedListener {
        public void onPositionChanged(int position);
    }
}
