package de.garvatia.gtk;

import android.os.Bundle;
import android.view.View;

import de.garvatia.gtk.dialogs.ImageViewerDialog;
import de.garvatia.gtk.util.StorageManager;

/**
 * Displays an image in full-screen via click.
 */
final class ImageViewerClickListener implements View.OnClickListener {
    /**
     * Parent activity.
     */
    private final VoiceAssistantActivity activity;
    /**
     * Image name.
     */
    private final String imageSpec;
    /**
     * Image title.
     */
    private final String titleText;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            parent activity
     * @param imageSpec
     *            image specification
     * @param titleText
     *            image title
     */
    ImageViewerClickListener(final VoiceAssistantActivity activity, final String imageSpec, final String titleText) {
        this.activity = activity;
        this.imageSpec = imageSpec;
        this.titleText = titleText;
    }

    @Override
    public void onClick(final View view) {
        try {
            ImageViewerDialog dialog = new ImageViewerDialog();
            Bundle bundle = new Bundle();

            // Only the part after the first "#" names the file, loaded from the "dm" folder of the
            // app's storage subdirectory; "a#b.png" gives ".../dm/b.png". Without "#", no image
            // key is put in the bundle.
            if (imageSpec.contains("#") && imageSpec.length() > imageSpec.indexOf("#") + 1) {
                String contentFileName = imageSpec.substring(imageSpec.indexOf("#") + 1);
                bundle.putString("image.bundle.key",
                                StorageManager.getInstance()
                                .getSubDir(activity.appConfig.uniqueName) + "/dm/" + contentFileName);
            }
            dialog.setArguments(bundle);
            // When the dialog view is not built yet, the listener is stored so the dialog can
            // attach it later.
            View.OnClickListener listener = activity.createSelectionClickListener(titleText, imageSpec);
            // Attach directly if the view exists already, otherwise keep it for later
            if (dialog.openLayout != null) {
                dialog.openLayout.setOnClickListener(listener);
            } else {
                dialog.clickListener = listener;
            }
            dialog.show(activity.getFragmentManager(), "IMAGE_VIEWER");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
