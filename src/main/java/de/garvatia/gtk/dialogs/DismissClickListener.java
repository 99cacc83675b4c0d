/*
 * Click listener that dismisses the given VoiceSettingsDialog, catching and printing any throwable
 * so a failed dismiss never escapes the click.
 */
package de.garvatia.gtk.dialogs;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final VoiceSettingsDialog dialog;

    DismissClickListener(final VoiceSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        try {
            this.dialog.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
