/*
 * Editor action handler for the chat input that delegates to the activity's sendTypedText and
 * returns its result, which tells the framework whether the action was consumed.
 */
package de.garvatia.gtk;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {

    private final VoiceAssistantActivity activity;

    EditorActionListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        return activity.sendTypedText();
    }
}
