/*
 * Handles the custom home button. It notifies the controller's optional callback, then restarts
 * MCPActivity as the root of a fresh task.
 */
package de.garvatia.gtk.gui;

import android.content.Intent;
import android.view.View;

import de.garvatia.gtk.MCPActivity;

final class HomeClickListener implements View.OnClickListener
{
    private final ActionBarController actionBarController;

    HomeClickListener(ActionBarController actionBarController)
    {
        this.actionBarController = actionBarController;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            if (actionBarController.homeListener != null)
            {
                actionBarController.homeListener.onHomeClick();
            }
            // NEW_TASK with CLEAR_TASK removes every activity in the task before starting this
            // one, so Back cannot return to the screen that was left. Errors are printed, not
            // thrown.
            Intent intent = new Intent(view.getContext(), MCPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            view.getContext().startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
