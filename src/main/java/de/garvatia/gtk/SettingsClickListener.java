/*
 * Opens the voice settings dialog, passing the app configuration's unique name under "uniqueName"
 * and showing it with the tag "SETTINGS" on the activity's fragment manager.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.view.View;

import de.garvatia.gtk.dialogs.VoiceSettingsDialog;

final class SettingsClickListener implements View.OnClickListener {

    private final VoiceAssistantActivity activity;

    SettingsClickListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            // Each click builds a new dialog instance with its own arguments bundle.
            VoiceSettingsDialog settingsDialog = new VoiceSettingsDialog();
            Bundle bundle = new Bundle();
            bundle.putString("uniqueName", activity.appConfig.uniqueName);
            settingsDialog.setArguments(bundle);
            settingsDialog.show(activity.getFragmentManager(), "SETTINGS");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
