/*
 * Scrolls the chat list to its last item; with an empty adapter the target position is -1.
 */
package de.garvatia.gtk;

final class ScrollToBottomRunnable implements Runnable {

    private final VoiceAssistantActivity activity;

    ScrollToBottomRunnable(VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void run() {
        activity.chatList.scrollToPosition(activity.chatList.getAdapter().getItemCount() - 1);
    }
}
