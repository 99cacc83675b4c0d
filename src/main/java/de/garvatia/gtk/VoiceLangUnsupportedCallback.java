package de.garvatia.gtk;

import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.cui.speech.TtsManager;

/**
 * Shows a toast when the assistant language is not supported.
 */
final class VoiceLangUnsupportedCallback implements TtsManager.LanguageUnavailableListener {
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
    VoiceLangUnsupportedCallback(final VoiceAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLanguageUnavailable() {
        try {
            // Any exception is caught here, so a failing toast, such as after the activity is
            // gone, does not escape the language-unavailable callback.
            Toast.makeText(activity, activity.getString(R.string.vaLangNotSupported), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
