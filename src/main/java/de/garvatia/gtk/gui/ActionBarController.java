/*
 * Wraps a support ActionBar so that screens drive a custom header layout instead of the stock bar.
 * The constructor installs the custom layout, caches its child views in an ActionBarViews holder
 * and wires the home button to a HomeClickListener. The remaining methods either forward to the
 * ActionBar or change those cached views. The listener reads the public homeListener on every
 * click, so it can be set or replaced at any time after construction.
 */
package de.garvatia.gtk.gui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.fonts.PorscheNextTextView;

public final class ActionBarController
{
    private ActionBar actionBar;
    public HomeClickCallback homeListener;
    public ActionBarViews views = new ActionBarViews();

    /**
     * Maps false to GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
     */
    public static void setVisible(View v, boolean visible)
    {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * setCustomView has to run first, because every lookup below searches the view it inflates.
     */
    public ActionBarController(ActionBar actionBar)
    {
        this.actionBar = actionBar;
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setSplitBackgroundDrawable(null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        // The icon is replaced by a fully transparent drawable, so no icon is drawn next to the
        // custom layout.
        actionBar.setIcon(new ColorDrawable(AppApplication.getAppContext().getResources().getColor(android.R.color.transparent)));
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        views.contentAreaTitle = (PorscheNextTextView) actionBar.getCustomView()
                .findViewById(R.id.content_area_title);
        views.createBookmarkButton = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.create_bookmark_button);
        views.openBookmarksButton = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.open_bookmarks_button);
        views.homeButton = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.home_button);
        views.actionBar = actionBar.getCustomView();
        views.homeButton.setOnClickListener(new HomeClickListener(this));

    }

    public String getTitle()
    {
        return actionBar.getTitle().toString();
    }

    public void setTitle(String title)
    {
        actionBar.setTitle(title);
    }

    public CharSequence getSubtitle()
    {
        return actionBar.getSubtitle();
    }

    public void setSubtitle(CharSequence subtitle)
    {
        actionBar.setSubtitle(subtitle);
    }

    public void setBackArrowVisible(boolean visible)
    {
        actionBar.setDisplayHomeAsUpEnabled(visible);
    }

    public void setBackEnabled(boolean enabled)
    {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /**
     * This does not pop the back stack. It fires the home button's listener, which calls
     * homeListener and then restarts the main activity in a cleared task.
     */
    public void navigateBack()
    {
        performHomeClick();
    }

    public void setHeaderVisible(boolean visible)
    {
        ActionBarController.setVisible(views.actionBar, visible);
    }

    /**
     * Only applies bookmark visibility. The bookmark listener and the active state are set
     * separately.
     */
    public void init(boolean bookmarkVisible)
    {
        setBookmarkVisible(bookmarkVisible);
    }

    /**
     * A null filter shows the icon in its own colours. The inactive state tints it with the grey
     * colour resource.
     */
    public void setBookmarkActive(boolean active)
    {
        if (active)
        {
            views.createBookmarkButton.setColorFilter(null);
        }
        else
        {
            views.createBookmarkButton.setColorFilter(ContextCompat.getColor(AppApplication.getAppContext(),
                    R.color.grey));
        }
    }

    public void setBookmarkVisible(boolean visible)
    {
        ActionBarController.setVisible(views.createBookmarkButton, visible);
    }

    public void setBookmarkClickListener(View.OnClickListener clickListener)
    {
        views.createBookmarkButton.setOnClickListener(clickListener);
    }

    public void performHomeClick()
    {
        this.views.homeButton.performClick();
    }

    public void setContentAreaTitle(String newTitle)
    {
        // The title view is looked up once, in the constructor. If the layout lacks it, new titles
        // are ignored.
        if (views.contentAreaTitle != null)
        {
            views.contentAreaTitle.setText(newTitle);
        }
    }

    /**
     * Holder for the views found in the custom layout. Its private constructor means that only the
     * enclosing controller creates one.
     */
    public final class ActionBarViews
    {
        ImageView createBookmarkButton;
        public ImageView openBookmarksButton, homeButton;
        public View actionBar;
        PorscheNextTextView contentAreaTitle;

        private ActionBarViews()
        {
        }
    }

    /**
     * Called on the UI thread before the home button restarts the main activity.
     */
    public interface HomeClickCallback
    {
        void onHomeClick();
    }
}
