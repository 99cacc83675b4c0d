package de.garvatia.gtk;

import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.cui.speech.TtsManager;

/**
 * Shows a toast when the voice assistant fails to initialize.
 */
final class VoiceInitFailedCallback implements TtsManager.InitFailureListener {
    /**
     * Parent activity.
     */
    private final VoiceAssistantActivity activity;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            parent activity
     */
    VoiceInitFailedCallback(final VoiceAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitFailed() {
        try {
            // Exceptions are caught here so a failing toast (for example when the activity is
            // gone) does not escape the text-to-speech callback.
            Toast.makeText(activity, activity.getString(R.string.vaInitFailed), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
