/*
 * Wraps one TextToSpeech engine bound to a fixed locale. The engine starts asynchronously in the
 * constructor and later calls onInit, which sets the language and reports a failure through one of
 * the two listeners; speak, stop and shutdown pass straight to the engine.
 */
package de.garvatia.cui.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads answers aloud with the device's text to speech in the given language.
 */
public final class TtsManager implements TextToSpeech.OnInitListener {

    public interface InitFailureListener {
        void onInitFailed();
    }

    public interface LanguageUnavailableListener {
        void onLanguageUnavailable();
    }

    private final TextToSpeech tts;
    private final Locale locale;
    private final InitFailureListener initFailureListener;
    private final LanguageUnavailableListener languageUnavailableListener;

    public TtsManager(Context context, Locale locale, InitFailureListener initFailureListener, LanguageUnavailableListener languageUnavailableListener) {
        this.locale = locale;
        this.initFailureListener = initFailureListener;
        this.languageUnavailableListener = languageUnavailableListener;
        // The engine is created last, so the locale and both listeners are already assigned when
        // onInit runs.
        this.tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        // On init failure the language is never set; neither listener is checked for null, so both
        // must be given.
        if (status != TextToSpeech.SUCCESS) {
            initFailureListener.onInitFailed();
            return;
        }
        int result = tts.setLanguage(locale);
        // Other results, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, count as success and
        // are not reported.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            languageUnavailableListener.onLanguageUnavailable();
        }
    }

    /**
     * Replaces whatever is being read with the given text.
     */
    public void speak(String text) {
        // Every utterance uses the same id "answer".
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "answer");
    }

    public void stop() {
        tts.stop();
    }

    public void shutdown() {
        tts.shutdown();
    }
}
