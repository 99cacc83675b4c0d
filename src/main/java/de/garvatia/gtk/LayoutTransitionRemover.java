package de.garvatia.gtk;

/**
 * Removes the layout transition and sets speech mode active.
 */
final class LayoutTransitionRemover implements Runnable {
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
    LayoutTransitionRemover(final VoiceAssistantActivity activity) {
        this.activity = activity;
    }

    /**
     * Removes the layout transition and sets speech mode active.
     */
    @Override
    public void run() {
        try {
            // The transition is removed before speech mode turns on, so that mode switch is not
            // animated. LayoutTransitionInstaller does the reverse.
            activity.interactionLayout.setLayoutTransition(null);

            activity.setSpeechActive(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
