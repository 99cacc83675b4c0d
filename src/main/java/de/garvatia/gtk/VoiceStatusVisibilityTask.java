package de.garvatia.gtk;

import android.view.View;

/**
 * Sets the visibility of the voice status view.
 */
final class VoiceStatusVisibilityTask implements Runnable {
    /**
     * Visibility flag.
     */
    private final boolean visible;
    /**
     * Parent activity.
     */
    private final VoiceAssistantActivity activity;

    /**
     * Creates an instance.
     * 
     * @param activity
     *            parent activity
     * @param visible
     *            visibility flag
     */
    VoiceStatusVisibilityTask(final VoiceAssistantActivity activity, final boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run() {
        // False uses GONE rather than INVISIBLE, so the hidden visualizer takes no layout space.
        this.activity.speechVisualizerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
