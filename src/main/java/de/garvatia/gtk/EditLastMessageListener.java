/*
 * Click handler that opens the chat input and, if voice recognition is still listening, stops it
 * and moves the last chat entry back into the input for editing.
 */
package de.garvatia.gtk;

import android.view.View;

import de.garvatia.cui.adapter.MessageAdapter;
import de.garvatia.cui.bean.view.TextItem;
import de.garvatia.cui.bean.view.ViewItem;

final class EditLastMessageListener implements View.OnClickListener {

    private final VoiceAssistantActivity activity;

    EditLastMessageListener(final VoiceAssistantActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public final void onClick(final View view) {
        try {
            activity.showChatInput();

            if (activity.voiceRecognizer.listening) {
                activity.voiceRecognizer.setListening(false);
                // The index points at the list's final entry; with an empty list it is -1.
                int lastMessageIndex = activity.chatList.getAdapter().getItemCount() - 1;
                final ViewItem lastMessage = ((MessageAdapter) activity.chatList.getAdapter()).getItem(lastMessageIndex);
                // Only a text item is moved into the input and removed from the list; any other
                // item type stays where it is.
                if (lastMessage instanceof TextItem) {
                    final TextItem lastTextMessage = (TextItem) lastMessage;
                    activity.chatInput.setText(lastTextMessage.text);
                    ((MessageAdapter) activity.chatList.getAdapter()).removeItem(lastMessageIndex);
                    // Places the cursor at the end of the restored text.
                    activity.chatInput.setSelection(activity.chatInput.getText().length());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
