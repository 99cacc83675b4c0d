/*
 * Toggle for the speech controls: a click while recognition is listening stops listening;
 * otherwise it stops text-to-speech playback and resets the speech UI.
 */
package de.garvatia.gtk;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {

    private final VoiceAssistantActivity activity;

    ToggleClickListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            if (activity.voiceRecognizer.listening) {
                activity.voiceRecognizer.setListening(false);
            } else {
                activity.ttsPlayer.stop();
                activity.resetSpeechUi();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
