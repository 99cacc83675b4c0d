/*
 * Layout listener that keeps the chat list scrolled to its newest item when the watched view's
 * bottom edge moves up.
 */
package de.garvatia.gtk;

import android.view.View;

final class BottomScrollListener implements View.OnLayoutChangeListener {

    private final VoiceAssistantActivity activity;

    BottomScrollListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // Only a shrinking bottom edge triggers the scroll; for example, bottom 1800 to 1100 posts
        // it, while growth or no change does not.
        if (bottom < oldBottom) {
            try {
                // Posting defers the scroll until after the current layout pass, so it uses the
                // new size.
                activity.chatList.postDelayed(new ScrollToBottomRunnable(activity), 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
