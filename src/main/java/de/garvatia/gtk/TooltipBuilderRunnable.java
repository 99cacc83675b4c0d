/*
 * Runnable that sets the mic state on, then queues a series of hint views over the activity's
 * content root, one per target view, and shows the first. The five arrays are parallel: entry i of
 * each one supplies the view, text, description, tag and action for one hint.
 */
package de.garvatia.gtk;

import android.view.View;
import android.view.ViewGroup;

import de.garvatia.AppApplication;
import de.garvatia.gtk.gui.view.HipView;

final class TooltipBuilderRunnable implements Runnable {

    private final VoiceAssistantActivity activity;
    private final View[] views;
    private final String[] texts;
    private final String[] descriptions;
    private final String[] tags;
    private final Runnable[] actions;

    TooltipBuilderRunnable(VoiceAssistantActivity theActivity, View[] theViews, String[] theTexts, String[] theDescriptions, String[] theTags, Runnable[] theActions) {
        activity = theActivity;
        views = theViews;
        texts = theTexts;
        descriptions = theDescriptions;
        tags = theTags;
        actions = theActions;
    }

    @Override
    public final void run() {
        try {
            activity.updateMicState(true);
            // The queue is attached to the android.R.id.content root and receives the activity's
            // preferences.
            HipView.HipViewQueue hipViewQueue = new HipView.HipViewQueue(AppApplication.getAppContext(), (ViewGroup) activity.findViewById(android.R.id.content), activity.preferences);
            // Hints are queued only if all five arrays have the same length; on a mismatch none
            // are added, yet showNext is still called on the empty queue.
            if (views.length == texts.length
                    && views.length == descriptions.length
                    && views.length == tags.length
                    && views.length == actions.length) {
                for (int i = 0; i < views.length; i++) {
                    // Each item is built through the queue instance as an inner item, with a
                    // trailing byte of 0.
                    hipViewQueue.items.add(hipViewQueue.new Item(views[i], texts[i], descriptions[i], tags[i], actions[i], (byte) 0));
                }
            }
            hipViewQueue.showNext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
