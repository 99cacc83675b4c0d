package de.garvatia.gtk;

import android.view.View;
import android.widget.Toast;

import de.garvatia.cui.speech.SpeechRecognitionManager;

/**
 * Shows the speech visualizer and starts to capture speech commands.
 */
final class VoiceListenStarter implements Runnable {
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
    VoiceListenStarter(final VoiceAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The visualizer becomes visible before the network check. Without a network or a
        // recognizer it is hidden again, as listening never starts.
        activity.speechVisualizerLayout.setVisibility(View.VISIBLE);
        final SpeechRecognitionManager recognizer = activity.voiceRecognizer;
        try {
            if (!recognizer.isNetworkAvailable()) {
                Toast.makeText(recognizer.context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                activity.speechVisualizerLayout.setVisibility(View.GONE);
                return;
            }
            // The listening flag and the listener callback follow only a real start, so nothing is
            // reported when there is no recognizer.
            if (recognizer.speechRecognizer != null) {
                recognizer.speechRecognizer.startListening(recognizer.recognizerIntent);
                recognizer.listening = true;
                if (recognizer.listener != null) {
                    recognizer.listener.onListeningStarted();
                }
            } else {
                activity.speechVisualizerLayout.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
