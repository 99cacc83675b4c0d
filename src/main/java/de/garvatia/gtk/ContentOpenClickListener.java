package de.garvatia.gtk;

import android.content.Intent;
import android.view.View;

/**
 * Displays the content via assistant card click.
 */
final class ContentOpenClickListener implements View.OnClickListener {
    /**
     * Parent activity.
     */
    private final VoiceAssistantActivity activity;
    /**
     * Content title.
     */
    private final String title;
    /**
     * Content filename.
     */
    private final String fileName;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            parent activity
     * @param title
     *            content title
     * @param fileName
     *            content filename
     */
    ContentOpenClickListener(final VoiceAssistantActivity activity, final String title, final String fileName) {
        this.activity = activity;
        this.title = title;
        this.fileName = fileName;
    }

    @Override
    public void onClick(final View view) {
        try {
            // The last assistant item is removed before the content screen opens.
            activity.removeLastItem();
            final Intent intent;
            // Tablets get the content area, phones the content view, as in
            // BaseActivity.openContentView; both screens get the same extras.
            if (GTKApp.isTablet()) {
                intent = new Intent(view.getContext(), ContentAreaActivity.class);
            } else {
                intent = new Intent(view.getContext(), ContentViewActivity.class);
            }
            intent.putExtra("uniqueName", activity.appConfig.uniqueName);
            intent.putExtra("CONTENT_TITLE", title);
            // Content file names are relative to the "dm" folder, so "x.html" is passed as
            // "dm/x.html".
            intent.putExtra("CONTENT_FILE", "dm/" + fileName);
            activity.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
