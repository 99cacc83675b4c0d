/*
 * Runnable that refreshes the activity's microphone state from its current online flag, printing
 * rather than propagating any failure.
 */
package de.garvatia.gtk;

final class ActivityStartRunnable implements Runnable {

    private final VoiceAssistantActivity activity;

    ActivityStartRunnable(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void run() {
        try {
            activity.updateMicState(activity.online);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
