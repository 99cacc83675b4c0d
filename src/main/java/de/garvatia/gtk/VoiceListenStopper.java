package de.garvatia.gtk;

/**
 * Stops the speech recognizer and resets the speech user interface.
 */
final class VoiceAssistantStarter implements Runnable {
    /**
     * Parent activity.
     */
    private final VoiceAssistantActivity myActivity;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            parent activity
     */
    VoiceAssistantStarter(final VoiceAssistantActivity activity) {
        this.myActivity = activity;
    }

    @Override
    public void run() {
        // The recognizer is stopped before the UI is reset, so the reset is not overwritten by
        // late recognition events.
        this.myActivity.voiceRecognizer.stop(true);
        this.myActivity.resetSpeechUi();
    }
}
