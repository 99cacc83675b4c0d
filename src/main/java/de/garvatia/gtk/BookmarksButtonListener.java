/*
 * Handles taps on the bookmarks button. It reads the content id of the saved car from the
 * application object, logs a select event tagged with that id, and then starts BookmarksActivity
 * from the owning activity.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.view.View;

import de.garvatia.AppApplication;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

final class BookmarksButtonListener implements View.OnClickListener {
    /**
     * Serves both as the context of the intent and as the object that starts the bookmarks screen.
     */
    private final MCPActivity activity;

    /**
     * Constructor.
     *
     * @param activity the activity that opens the bookmarks
     * */
    BookmarksButtonListener(final MCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        try{
            // If loadSavedCar returns null or the cast fails, control jumps to the catch below and
            // the bookmarks screen is not opened.
            String carId =
                    ((GTKApp) AppApplication.getAppContext()).loadSavedCar().contentId;

            // For id abc the label is '"packageid":"abc"', with the single quotes included.
            EventLogger.getInstance().logEvent(
                    TrackingConstants.EventType.UserAction,
                    TrackingConstants.TrackingAction.Select,
                    TrackingConstants.TrackingTarget.BookmarksButton,
                    TrackingConstants.EventLabel.OpenBookmarks,
                    "'"+ "\"packageid\":\""+carId+ "\"" +"'");

            final Intent intent =
                    new Intent(activity, BookmarksActivity.class);
            activity.startActivity(intent);
        }catch(Throwable e){
            try {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
