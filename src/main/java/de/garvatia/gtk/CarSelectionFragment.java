/*
 * Shows a carousel of car models and opens a download dialog when a car is tapped. buildCarBeans
 * gives each model's CarSelection the screen size and a 15 dp margin before the list goes to
 * CarVideoAdapter. While the carousel moves slowly, the scroll listener picks the car crossing the
 * screen centre and marks it through selectCar and deselectCar, whose static selectedCarView and
 * selectedPosition outlive any one fragment instance. Touches, fast scrolls and taps switch
 * auto-scrolling off; an idle scroll, a lifted touch or a 1338 dialog result switch it back on.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.CarVideoAdapter;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.gui.view.AutoScrollView;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.RecyclerTapListener;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.CarSelection;
import de.garvatia.gtk.notification.NotificationManager;

import java.util.LinkedList;
import java.util.List;

public final class CarSelectionFragment extends BaseTabFragment {

    /**
     * Stays null until onCreateView assigns it, and buildCarBeans dereferences it, so
     * buildCarBeans may only run after that assignment.
     */
    private ContentPackageManager dataStore = null;

    /**
     * Returns the CarSelection of each model name that has an entry in modelInfos, in modelNames
     * order. Names without an entry are skipped, so an empty or unmatched name list yields an
     * empty carousel. Kept beans are changed in place, not copied.
     */
    private List<CarSelection> buildCarBeans(DisplayMetrics metrics) {
        // Margin Left and Right
        float sideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

        Point position = new Point();
        position.x = metrics.widthPixels;
        position.y = metrics.heightPixels;

        // On tablets the screen size is always taken in landscape orientation
        if (GTKApp.isTablet() && position.x < position.y) {
            // The swap makes x the longer side, so a portrait tablet reporting 1200x1920 is stored
            // as 1920x1200.
            position.x = metrics.heightPixels;
            position.y = metrics.widthPixels;
        }

        List<CarSelection> results = new LinkedList<>();

        // A name listed twice adds the same bean object twice, because the lookup returns the same
        // map entry.
        for (String model : dataStore.modelNames) {
            ContentPackageManager store = this.dataStore;
            // modelInfos is loaded lazily, and only the first pass through the loop can see it
            // null.
            if (store.modelInfos == null) {
                // loadModels has to leave modelInfos non-null, or the containsKey call below
                // throws.
                store.loadModels();
            }
            CarSelection bean;
            if (store.modelInfos.containsKey(model)) {
                bean = store.modelInfos.get(model);
            } else {
                bean = null;
            }
            if (bean != null) {
                // Every bean gets the same Point instance, which the tap handler later sends to
                // the dialog as screenX and screenY.
                bean.position = position;
                // scale carries the pixel margin, not a scale factor; the tap handler forwards it
                // under the key "margin".
                bean.scale = sideMargin;
                results.add(bean);
            }
        }
        return results;
    }

    /**
     * Static, so the selection is shared by all instances of this fragment; a position of -1 means
     * nothing is selected.
     */
    private static CarView selectedCarView = null;
    private static int selectedPosition = -1;

    /**
     * Ignores a null view and a repeat of the current selection. Otherwise it releases the old
     * car, records the new one and fades it out, unless its fadeEnabled flag is set.
     */
    private static void selectCar(CarView which, int atPosition) {
        if (which == null)
            return;
        // A repeat needs both the same adapter position and the same uniqueName, so the same model
        // at another position counts as a new selection.
        if (selectedCarView != null && selectedPosition == atPosition
                && which.getCarSelectionBean().uniqueName.equals(selectedCarView.getCarSelectionBean().uniqueName))
            return;

        // Passing true restores the old car's visibility before its reference is dropped.
        deselectCar(true);

        selectedCarView = which;
        selectedPosition = atPosition;

        // With fadeEnabled set, nothing animates, but the selection is still recorded above.
        if (!which.animatingOut && !which.fadeEnabled)
            which.fadeOut();
        else if (which.animatingOut && !which.fadeEnabled) {
            // A running fade-out is cleared first so fadeOut starts over from the beginning.
            which.clearAnimations();
            which.fadeOut();
        }
    }

    /**
     * Does nothing when no car is selected. It hands visible to animateVisibility and then clears
     * both static fields together, so they never point at different cars.
     */
    private static void deselectCar(boolean visible) {
        if (selectedCarView != null) {
            selectedCarView.animateVisibility(visible);

            selectedCarView = null;
            selectedPosition = -1;
        }
    }

    /**
     * Null until onCreateView runs, which is why onPause and onResume check it.
     */
    private AutoScrollView carousel;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1337 is the target request code given to ModelDownloadDialog in the tap handler. Only
        // result code 1338 resumes auto-scrolling; any other result leaves it off.
        if (requestCode == 1337 && resultCode == 1338) {
            carousel.setAutoScrollingEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            final View root = inflater.inflate(R.layout.new_tab_car_selection, container, false);

            // This must come before buildCarBeans, which reads dataStore.
            dataStore = ((GTKApp) AppApplication.getAppContext()).getContentManager();

            carousel = (AutoScrollView) root.findViewById(R.id.autoScrollView);
            carousel.setHasFixedSize(true);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Tablets scroll horizontally and phones vertically. The scroll listener's horizontal
            // flag uses the same isTablet test to pick its axis.
            if (GTKApp.isTablet()) {
                carousel.setOrientationVertical(false);
            } else {
                carousel.setOrientationVertical(true);
            }
            List<CarSelection> carbeans = buildCarBeans(metrics);
            carousel.setAdapter(new CarVideoAdapter(carbeans));
            carousel.scrollToPosition(CarVideoAdapter.startPosition);

            carousel.setOnScrollListener(new RecyclerView.OnScrollListener() {
                // Pixels per scroll callback. A delta from 1 to 19 counts as a slow scroll and
                // looks for a car to select; 20 or more stops auto-scrolling.
                final int ATTENTION_THRESHOLD = 20;
                private boolean horizontal = GTKApp.isTablet();
                private LinearLayoutManager layoutManager;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Every drag or fling that comes to rest turns auto-scrolling back on.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        try {
                            carousel.setAutoScrollingEnabled(true);
                        } catch (Throwable te) {
                            te.printStackTrace();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    try {
                        // Half the root width on tablets and half its height on phones; for
                        // example, a root 1080 px tall gives a centre of 540.
                        int center = (horizontal && root != null) ? root.getWidth() / 2 : root.getHeight() / 2;
                        if (layoutManager == null) {
                            layoutManager = (LinearLayoutManager) carousel.getLayoutManager();
                        }
                        // Only non-zero movements under the threshold search for a car. A callback
                        // with dx and dy both 0 matches neither branch and does nothing.
                        if ((dx != 0 && Math.abs(dx) < ATTENTION_THRESHOLD)
                                || (dy != 0 && Math.abs(dy) < ATTENTION_THRESHOLD)) {
                            int start = layoutManager.findFirstVisibleItemPosition();
                            int end = layoutManager.findLastVisibleItemPosition();
                            for (int i = start; i <= end; i++) {
                                // Skips the car that is already selected, so the loop can only
                                // find a different one.
                                if (i == selectedPosition)
                                    continue;
                                CarView cv = ( CarView ) layoutManager.findViewByPosition(i);
                                if (cv == null)
                                    continue;
                                boolean areaCheck = false;
                                if (horizontal) {
                                    // Horizontal test: the car's left edge is before the centre
                                    // and its right edge (x plus carWidth) is past it.
                                    areaCheck = (cv.getX() < center && cv.getX() + cv.carWidth > center);
                                } else {
                                    // The vertical test line sits a fifth of the car height above
                                    // centre. With centre 540 and carHeight 300 the line is at
                                    // 480, so a car at y 300 matches (300 < 480 and 600 > 480).
                                    areaCheck = (cv.getY() < center - cv.carHeight / 5 && cv.getY() + cv.carHeight > center - cv.carHeight / 5);
                                }
                                if (areaCheck) {
                                    selectCar(cv, i);
                                    // The first matching car wins; the rest of the visible cars
                                    // are not checked.
                                    return;
                                }
                            }
                        } else if (Math.abs(dx) >= ATTENTION_THRESHOLD || Math.abs(dy) >= ATTENTION_THRESHOLD) {
                            // A fast scroll pauses auto-scrolling until the scroll state returns
                            // to idle.
                            carousel.setAutoScrollingEnabled(false);
                        }

                    } catch (Throwable te) {
                        te.printStackTrace();
                    }
                }
            });

            carousel.addOnItemTouchListener(new RecyclerTapListener(getActivity(), new RecyclerTapListener.ItemTapListener() {
                @Override
                public void onItemTapped(View v) {
                    try {
                        // Passing false drops the selection without restoring its visibility.
                        carousel.setAutoScrollingEnabled(false);
                        deselectCar(false);
                        if (AppApplication.isTablet()) {
                            int center = root.getWidth() / 2;
                            int vCenter = v.getWidth() / 2;
                            // Offset between the tapped view's left edge and the spot that would
                            // centre it. With root 1920, a view 400 wide at x 1000 gives 1000 -
                            // (960 - 200) = 240, so scrollBy moves it 240 px into the middle.
                            int diffCenter = Math.round(v.getX() - (center - vCenter));
                            carousel.scrollBy(diffCenter, 0);
                            if (root != null) {
                                // After 250 ms every visible CarView gets animateVisibility(false)
                                // and then showImmediately, and the static selection is cleared,
                                // so no car stays marked.
                                root.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            carousel.setAutoScrollingEnabled(false);
                                            LinearLayoutManager llm =
                                                    (LinearLayoutManager) carousel.getLayoutManager();
                                            if (llm != null) {
                                                int start = llm.findFirstVisibleItemPosition();
                                                int end = llm.findLastVisibleItemPosition();
                                                for (int i = start; i <= end; i++) {
                                                    CarView cv = ( CarView ) llm.findViewByPosition(i);
                                                    if (cv != null) {
                                                        cv.animateVisibility(false);
                                                        cv.showImmediately();
                                                    }
                                                }
                                            }
                                            selectedCarView = null;
                                            selectedPosition = -1;
                                        } catch (Throwable te) {
                                            te.printStackTrace();
                                        }
                                    }
                                }, 250);
                            }
                        } else {
                            if (root != null) {
                                // On phones the tapped car is not scrolled to the centre, but the
                                // same delayed reset runs.
                                root.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            carousel.setAutoScrollingEnabled(false);
                                            LinearLayoutManager llm =
                                                    (LinearLayoutManager) carousel.getLayoutManager();
                                            if (llm != null) {
                                                int start = llm.findFirstVisibleItemPosition();
                                                int end = llm.findLastVisibleItemPosition();
                                                for (int i = start; i <= end; i++) {
                                                    CarView cv = ( CarView ) llm.findViewByPosition(i);
                                                    if (cv != null) {
                                                        cv.animateVisibility(false);
                                                        cv.showImmediately();
                                                    }
                                                }
                                            }
                                            selectedCarView = null;
                                            selectedPosition = -1;
                                        } catch (Throwable te) {
                                            te.printStackTrace();
                                        }
                                    }
                                }, 250);
                            }
                        }
                        // Assumes every carousel child is a CarView; any other view would throw
                        // here, and the catch below would swallow it.
                        final CarView item = ( CarView ) v;
                        CarSelection info = item.getCarSelectionBean();

                        // Copies the bean into the dialog arguments. videoId carries sortOrder,
                        // grayId carries pictureGray and picId carries picture.
                        Bundle b = new Bundle(8);
                        b.putString("model", info.uniqueName);
                        b.putString("name", info.displayName);
                        b.putInt("videoId", info.sortOrder);
                        b.putInt("grayId", info.pictureGray);
                        b.putInt("picId", info.picture);
                        b.putInt("screenX", info.position.x);
                        b.putInt("screenY", info.position.y);
                        b.putFloat("margin", info.scale);

                        DialogFragment fragment = new ModelDownloadDialog();
                        fragment.setArguments(b);
                        // Makes the dialog's result come back through onActivityResult with
                        // request code 1337.
                        fragment.setTargetFragment(CarSelectionFragment.this, 1337);
                        // onResume looks up this same tag to learn whether the dialog is still
                        // attached.
                        fragment.show(getFragmentManager(), "WKD Selection");

                        // The label wraps a quoted key and value in single quotes; a display name
                        // X gives '"wkdselect":"X"'.
                        EventLogger.getInstance().logEvent(TrackingConstants.EventType.CAR_SELECTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.CAR_CAROUSEL,
                                TrackingConstants.EventLabel.MODEL_NAME,
                                "'\"wkdselect\":\"" + info.displayName + "\"'");
                    } catch (Throwable te) {
                        te.printStackTrace();
                    }
                }
            }));

            // A finger down pauses auto-scrolling, and lifting it or cancelling resumes it.
            carousel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            carousel.setAutoScrollingEnabled(false);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            carousel.setAutoScrollingEnabled(true);
                        }
                    } catch (Throwable te) {
                        te.printStackTrace();
                    }
                    // Returning false leaves the event unconsumed, so the RecyclerView still
                    // scrolls and the tap listener still fires.
                    return false;
                }
            });

            return root;
        } catch (Throwable t) {
            // Any failure during setup replaces the carousel with a TextView showing the localized
            // error text.
            System.gc();
            t.printStackTrace();
            try {
                Context c = getContext();
                TextView errTextView = new TextView(c);
                errTextView.setText(c.getText(R.string.techErrorOnViewCreate));
                return errTextView;
            } catch (Throwable te) {
                te.printStackTrace();
                // If even the localized text fails, the raw exception message is shown instead.
                TextView errTextView = new TextView(getContext());
                errTextView.setText(t.getMessage());
                return errTextView;
            }
        }
    }

    @Override
    public void onPause() {
        // Auto-scrolling stops and the selection is dropped without restoring its visibility.
        super.onPause();
        if (carousel != null) {
            carousel.setAutoScrollingEnabled(false);
        }
        deselectCar(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto-scrolling resumes only when no fragment tagged "WKD Selection" is attached.
        Fragment existingDownload = getFragmentManager() == null ? null : getFragmentManager().findFragmentByTag("WKD Selection");
        if (carousel != null)
            carousel.setAutoScrollingEnabled(existingDownload == null);
        if (selectedCarView != null)
            selectCar(selectedCarView, selectedPosition);

        NotificationManager.getInstance().showNotifications(getActivity());
    }
}
