/*
 * RecyclerView that can scroll itself continuously, one pixel per animation frame, along the axis
 * chosen by setOrientationVertical. Every constructor installs its own LinearLayoutManager and
 * builds the scroll runnable. Scrolling starts only when setAutoScrollingEnabled(true) posts that
 * runnable, which then reposts itself each frame until the flag is cleared.
 */
package de.garvatia.gtk.gui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import de.garvatia.AppApplication;

public class AutoScrollView extends RecyclerView
{
    /**
     * autoScrollEnabled starts false and is set true when the runnable is built, but nothing
     * scrolls until the runnable is posted. verticalOrientation defaults to true to match the
     * layout manager's vertical default.
     */
    boolean autoScrollEnabled, verticalOrientation = true;
    Runnable scrollRunnable;
    LinearLayoutManager layoutManager=null;

    public AutoScrollView(Context context)
    {
        super(context);
        initLayoutManager();
        initScrollRunnable();
    }

    public AutoScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayoutManager();
        initScrollRunnable();
    }

    public AutoScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayoutManager();
        initScrollRunnable();
    }

    private void initLayoutManager()
    {
        layoutManager = new LinearLayoutManager(AppApplication.getAppContext());
        setLayoutManager(layoutManager);
    }

    private void initScrollRunnable()
    {
        autoScrollEnabled = true;
        scrollRunnable = new Runnable()
        {
            public final void run()
            {
                try
                {

                    // The flag is checked every frame, so clearing it ends the loop at the next
                    // frame even if a post is already queued.
                    if (autoScrollEnabled)
                    {
                        if (verticalOrientation)
                        {
                            scrollBy(0, 1);
                        }
                        else
                        {
                            scrollBy(1, 0);
                        }
                        postOnAnimation(this);
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        };
    }

    public void setAutoScrollingEnabled(boolean enable)
    {
        autoScrollEnabled = enable;
        // Pending callbacks are removed first so that only one self-reposting loop is alive. Two
        // loops would double the scroll speed.
        removeCallbacks(scrollRunnable);
        if (enable)
        {
            post(scrollRunnable);
        }
    }

    public void setOrientationVertical(boolean verticalOrientation)
    {
        // The flag and the layout manager orientation are changed together, so scrolling follows
        // the axis items are laid out on.
        this.verticalOrientation = verticalOrientation;
        if (verticalOrientation)
        {
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }
        else
        {
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }
}
