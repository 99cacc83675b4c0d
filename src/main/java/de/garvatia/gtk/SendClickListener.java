/*
 * Send button handler: it adds the typed text to the chat as a question item followed by a
 * placeholder, sends the query, sets the dialog state to LISTENING, then hides the input.
 */
package de.garvatia.gtk;

import android.view.View;

import de.garvatia.cui.adapter.MessageAdapter;
import de.garvatia.cui.bean.view.TextItem;

final class SendClickListener implements View.OnClickListener {

    private final VoiceAssistantActivity activity;

    SendClickListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            String text = activity.chatInput.getText().toString();
            // Empty input skips sending but still reaches the hide call below.
            if (text.length() > 0) {
                activity.removeDisclaimer();
                // The question carries the activity's shared item actions.
                final TextItem question = new TextItem(text);
                question.action = activity.itemActions;
                ((MessageAdapter) activity.chatList.getAdapter()).addItem(question);
                ((MessageAdapter) activity.chatList.getAdapter()).addPlaceholderItem();
                // The query is sent only after both list items have been added, so the placeholder
                // already sits below the question.
                activity.sendQuery(question);
                activity.dialogState = VoiceAssistantActivity.SpeechState.LISTENING;
            }

            activity.hideChatInput();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
