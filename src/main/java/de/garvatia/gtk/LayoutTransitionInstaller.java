package de.garvatia.gtk;

import android.animation.LayoutTransition;

/**
 * Sets speech mode inactive and installs the layout transition.
 */
final class LayoutTransitionInstaller implements Runnable {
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
    LayoutTransitionInstaller(final VoiceAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Speech mode is turned off first, and only then is a new transition installed, so the
            // switch itself is not animated but later layout changes are.
            activity.setSpeechActive(false);
            activity.interactionLayout.setLayoutTransition(new LayoutTransition());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
