/*
 * Wraps the platform SpeechRecognizer. The constructor builds one recognizer intent for free-form
 * speech in the given locale with partial results on, and registers this object as the
 * recognizer's callback. setListening starts or cancels a session, stop and destroy end it, and
 * the RecognitionListener callbacks turn recognizer events into the smaller Listener interface.
 * The listening flag is set true only by setListening(true) and cleared by every path that ends a
 * session, errors and final results included. Each callback checks listener for null, so a manager
 * without a listener still drives the recognizer.
 */
package de.garvatia.cui.speech;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns speech into text with the device's speech recognizer and reports it to a listener.
 */
public final class SpeechRecognitionManager implements RecognitionListener {

    public interface Listener {
        void onListeningStarted();

        /**
         * True when the recognizer is ready for speech, false when the speech has ended.
         */
        void onSpeechStatus(boolean active);

        void onPartialResult(String text);

        void onResult(String text);

        /**
         * Listening ended without a result.
         */
        void onFinished();
    }

    public final Context context;
    /**
     * Null when the device has no speech recognizer.
     */
    public SpeechRecognizer speechRecognizer;
    public final Intent recognizerIntent;
    public boolean listening;
    public Listener listener;

    public SpeechRecognitionManager(Context context, Locale locale, Listener listener) {
        this.context = context;
        this.listener = listener;
        // The intent is built once and reused for every startListening call, so a different locale
        // needs a new manager.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Creating the recognizer or registering the callback can throw; the catch leaves
        // speechRecognizer null, which setListening, stop and destroy check before using it.
        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
            speechRecognizer.setRecognitionListener(this);
        } catch (Throwable e) {
            e.printStackTrace();
            speechRecognizer = null;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True starts listening; false cancels it, drops what was heard and reports onFinished.
     */
    public void setListening(boolean listen) {
        // Without a recognizer the listener hears nothing at all, not even onFinished, so callers
        // must not wait for a callback in that case.
        if (speechRecognizer == null) {
            return;
        }
        if (listen) {
            // onListeningStarted is reported as soon as the request is sent, before the recognizer
            // calls onReadyForSpeech.
            speechRecognizer.startListening(recognizerIntent);
            listening = true;
            if (listener != null) {
                listener.onListeningStarted();
            }
        } else {
            // Unlike stop(true), this path also tells the listener, so its UI can reset.
            speechRecognizer.cancel();
            listening = false;
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Ends listening; with cancel true nothing more is delivered.
     */
    public void stop(boolean cancel) {
        // Unlike setListening(false), stop reports nothing to the listener; with cancel false the
        // recognizer may still deliver onResults for the speech heard so far.
        listening = false;
        if (speechRecognizer != null) {
            if (cancel) {
                speechRecognizer.cancel();
            } else {
                speechRecognizer.stopListening();
            }
        }
    }

    /**
     * After destroy speechRecognizer is null, so later setListening calls do nothing and the
     * manager cannot be restarted.
     */
    public void destroy() {
        listening = false;
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Only the first candidate is used, the recognizer's most confident one; a null bundle, a
     * missing list or an empty list gives null.
     */
    private static String firstResult(Bundle results) {
        ArrayList<String> texts = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        return texts != null && !texts.isEmpty() ? texts.get(0) : null;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (listener != null) {
            listener.onSpeechStatus(true);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    /**
     * Paired with onReadyForSpeech: the listener sees true when the recognizer is ready and false
     * when the speech stops.
     */
    @Override
    public void onEndOfSpeech() {
        if (listener != null) {
            listener.onSpeechStatus(false);
        }
    }

    /**
     * Every error code, no-match and timeouts included, ends the session the same way, as
     * onFinished.
     */
    @Override
    public void onError(int error) {
        listening = false;
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * A final result without text is reported as onFinished instead of onResult, so a non-null
     * listener gets exactly one of the two.
     */
    @Override
    public void onResults(Bundle results) {
        listening = false;
        String text = firstResult(results);
        if (listener != null) {
            if (text != null && text.length() > 0) {
                listener.onResult(text);
            } else {
                listener.onFinished();
            }
        }
    }

    /**
     * Partial results leave listening unchanged and skip empty texts; they can arrive several
     * times per session, each one carrying the whole text so far.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
        String text = firstResult(partialResults);
        if (listener != null && text != null && text.length() > 0) {
            listener.onPartialResult(text);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
