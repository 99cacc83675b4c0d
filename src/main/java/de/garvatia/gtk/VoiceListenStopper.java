package de.garvatia.gtk;

/**
 * Stops the speech recognizer and resets the speech user interface.
 */
final class VoiceListenStopper implements Runnable {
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
    VoiceListenStopper(final VoiceAssistantActivity activity) {
        // Keeps the activity itself rather than its recognizer, so run stops whichever recognizer
        // the activity holds at that time.
        this.activity = activity;
    }

    @Override
    public void run() {
        // The recognizer is stopped before the UI is reset, so the reset is not overwritten by
        // late recognition events.
        this.activity.voiceRecognizer.stop(true);
        this.activity.resetSpeechUi();
    }
}
