/*
 * Exercises the voice assistant screen from the outside. Each test opens it through open(), which
 * installs the package, selects it on the main screen and clicks the assistant button. The tests
 * then drive typed, hardware-keyboard and spoken questions and read the chat back as "type:text"
 * strings through bubbles(). Speech recognition and text-to-speech are Robolectric shadows, so the
 * tests fire their callbacks by hand: init, ready for speech, partial results and final results.
 * Answer cards, their links, the settings dialog and the chat's return after an app restart are
 * checked against the installed package.
 */
package de.garvatia.gtk;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.cui.adapter.MessageAdapter;
import de.garvatia.cui.bean.view.ButtonItem;
import de.garvatia.cui.bean.view.CardItem;
import de.garvatia.cui.bean.view.TextItem;
import de.garvatia.cui.bean.view.ViewItem;
import de.garvatia.gtk.dialogs.ImageViewerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice assistant, in the NATIVE graphics mode the start draws in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceAssistantTest extends AppTestCase {

    /**
     * Set by the no-argument open() to the main screen the assistant was started from.
     */
    private MCPActivity main;

    @Test
    public void typedQuestionsAreAnsweredFromThePackageAndComeBackOnReopening() throws Exception {
        VoiceAssistantActivity va = open();
        // The first chat row carries the examples layout, which offers three example questions;
        // the first one is "Brake".
        LinearLayout examples = va.chatList.getChildAt(0).findViewById(R.id.examplesLayout);
        assertEquals(3, examples.getChildCount());
        assertEquals("Brake", ((TextView) examples.getChildAt(0)).getText().toString());

        va.findViewById(R.id.keyboardButton).performClick();
        va.chatInput.setText("instrument cluster");
        va.findViewById(R.id.sendButton).performClick();
        // Right after sending, the chat holds the question followed by a SpacerItem that stands in
        // the answer's place while it loads.
        assertEquals(Arrays.asList("TextItem:instrument cluster", "SpacerItem"), bubbles(va));

        // a second question while the first answer loads: each answer takes its own loading bubble
        va.findViewById(R.id.keyboardButton).performClick();
        va.chatInput.setText("how do the headlights work");
        // Sending through the editor action IME_ACTION_SEND must queue the second question the
        // same way the send button queued the first.
        va.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(1500);
        List<String> chat = bubbles(va);
        // After settling, both questions come first and both answer cards follow in the order
        // asked. No SpacerItem is left, because each answer took its own loading bubble.
        assertEquals(Arrays.asList("TextItem:instrument cluster", "TextItem:how do the headlights work",
                "CardItem:The instrument cluster shows speed, engine speed and warnings.",
                "CardItem:Turn the light switch to AUTO to let the car switch the headlights on and off."), chat);
        // Once a question is sent, the input field is hidden again.
        assertEquals(View.GONE, va.chatInput.getVisibility());

        // the app started again from the launcher still offers the assistant, with the chat
        va.finish();
        // The activity is finished and the app is restarted through LaunchActivity. The reopened
        // assistant must show exactly the chat captured before, so the conversation is restored
        // without the old activity instance.
        restartApp();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(1500);
        VoiceAssistantActivity again = open(startNext(MCPActivity.class));
        assertEquals(chat, bubbles(again));
    }

    @Test
    public void questionTypedOnAHardwareKeyboardIsSentWithEnter() throws Exception {
        VoiceAssistantActivity va = open();
        va.findViewById(R.id.keyboardButton).performClick();
        advance(100);
        // Keys go to the decor view rather than the input, so the window's own routing must reach
        // the focused field. The letters are built without meta state, so they arrive in lower
        // case, and ENTER sends the question.
        for (int key : new int[]{KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_K,
                KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_ENTER})
            press(va.getWindow().getDecorView(), key);
        assertEquals("TextItem:brake", bubbles(va).get(0));
    }

    @Test
    public void spokenQuestionIsAnsweredAndReadAloudAndStopEndsListeningAndSpeaking() throws Exception {
        VoiceAssistantActivity va = open();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit by itself, so the test reports SUCCESS. Even then the
        // activity shows the vaLangNotSupported toast in this environment.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(va.getString(R.string.vaLangNotSupported), ShadowToast.getTextOfLatestToast());

        // speaking, then stop: listening ends, nothing is asked
        va.findViewById(R.id.micButton).performClick();
        settle(100);
        // A mic click starts recognition, which the recognizer's listening flag reflects.
        assertTrue(va.voiceRecognizer.listening);
        // The visualizer appears only once the recognizer reports that it is ready for speech, not
        // on the click itself.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals(View.VISIBLE, va.speechVisualizerLayout.getVisibility());
        // Stopping before any result ends listening and hides both the visualizer and the stop
        // button; no question is added to the chat.
        va.findViewById(R.id.stopButton).performClick();
        assertFalse(va.voiceRecognizer.listening);
        assertEquals(View.GONE, va.speechVisualizerLayout.getVisibility());
        assertEquals(View.GONE, va.findViewById(R.id.stopButton).getVisibility());

        va.findViewById(R.id.micButton).performClick();
        settle(100);
        // the recognizer is asked for the variant's language as a language tag
        assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A partial result only shows text while the user speaks; the final result below replaces
        // it.
        recognizer().triggerOnPartialResults(results("head"));
        // the understandings file makes the recognizer's "head lights" the content's "headlights"
        recognizer().triggerOnResults(results("Head lights"));
        // The final question appears in lower case as "headlights", with a loading spacer after
        // it. The partial "head" bubble is gone.
        assertEquals(Arrays.asList("TextItem:headlights", "SpacerItem"), bubbles(va));
        settle(1500);
        String answer = "Turn the light switch to AUTO to let the car switch the headlights on and off.";
        assertEquals(Arrays.asList("TextItem:headlights", "CardItem:" + answer), bubbles(va));
        // The answer card's text is also read aloud through the TextToSpeech instance captured
        // when the screen opened.
        assertEquals(answer, shadowOf(tts).getLastSpokenText());

        View stop = va.findViewById(R.id.stopButton);
        // While the answer is being spoken, the stop button is visible again; clicking it stops
        // speech and hides the button.
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(View.GONE, stop.getVisibility());
    }

    @Test
    public void editingTheSpokenQuestionStopsListeningAndMovesItIntoTheInput() throws Exception {
        VoiceAssistantActivity va = open();
        va.findViewById(R.id.micButton).performClick();
        settle(100);
        recognizer().triggerOnPartialResults(results("head lights"));
        // A partial result already shows as a question bubble, without a loading spacer.
        assertEquals(Arrays.asList("TextItem:head lights"), bubbles(va));

        // Switching to the keyboard mid-listening stops the recognizer and moves the partial text
        // into the input. It also drops the unsent bubble, leaving the chat empty.
        va.findViewById(R.id.keyboardButton).performClick();
        assertFalse(va.voiceRecognizer.listening);
        assertEquals("head lights", va.chatInput.getText().toString());
        assertEquals(View.VISIBLE, va.chatInput.getVisibility());
        assertTrue(bubbles(va).isEmpty());
    }

    @Test
    public void answerCardOpensItsPageImageAndVideo() throws Exception {
        VoiceAssistantActivity va = open();
        va.findViewById(R.id.keyboardButton).performClick();
        va.chatInput.setText("instrument cluster");
        va.findViewById(R.id.sendButton).performClick();
        settle(1500);
        // Takes the answer card straight from the adapter's items. Walking its header's parents up
        // to chatList proves the card's views are attached to the chat.
        CardItem card = (CardItem) ((MessageAdapter) va.chatList.getAdapter()).items.get(1);
        View shown = card.header;
        while (shown != null && shown != va.chatList)
            shown = (View) shown.getParent();
        assertEquals(va.chatList, shown);

        card.header.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentViewActivity.class.getName(), page.getComponent().getClassName());
        // The header opens ContentViewActivity on the page with the "#overview" anchor and the
        // page's title.
        assertEquals("dm/cluster.html#overview", page.getStringExtra("CONTENT_FILE"));
        assertEquals("Instrument cluster", page.getStringExtra("CONTENT_TITLE"));

        // the answer's picture, read from the package in the start's graphics mode
        assertNotNull(((ImageView) card.images.get(0).findViewById(R.id.imageViewer)).getDrawable());
        card.images.get(0).performClick();
        settle(200);
        ImageViewerDialog image = (ImageViewerDialog) va.getFragmentManager().findFragmentByTag("IMAGE_VIEWER");
        // The image viewer receives the image path under "image.bundle.key", pointing into the
        // package's own folder.
        assertTrue(image.getArguments().getString("image.bundle.key").endsWith("/911-2019/dm/console.png"));
        // The viewer's open layout leads to the page the picture belongs to, here without an
        // anchor and with the title "Centre console".
        image.openLayout.performClick();
        page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("dm/cluster.html", page.getStringExtra("CONTENT_FILE"));
        assertEquals("Centre console", page.getStringExtra("CONTENT_TITLE"));

        // The footer shows the clip length as m:ss. It starts the streaming activity with the clip
        // URL in the same extra that VideoStreamingTest reads.
        assertEquals("0:04", ((TextView) card.footer.findViewById(R.id.duration)).getText().toString());
        card.footer.performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoStreamingActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://cn-content.example/p/movies/911-2019.mp4", video.getStringExtra("VIDEO_STREAMING_URL"));
    }

    @Test
    public void settingsDialogListsTheModelTypeAndASwipeDeletesIt() throws Exception {
        VoiceAssistantActivity va = open();
        va.findViewById(R.id.settingsButton).performClick();
        settle(200);
        settle(200);
        // This is the framework DialogFragment from android.app, so it is looked up under
        // "SETTINGS" in the activity's framework fragment manager, not the support one.
        DialogFragment dialog = (DialogFragment) va.getFragmentManager().findFragmentByTag("SETTINGS");
        RecyclerView list = dialog.getDialog().findViewById(R.id.settingsList);
        View row = list.getChildAt(0);
        assertEquals("Model type:", ((TextView) row.findViewById(R.id.option)).getText().toString());
        // The first settings row shows the model type stored for the package, here "manual".
        assertEquals("manual", ((TextView) row.findViewById(R.id.value)).getText().toString());

        // Swiping the row away must delete the "<package>_modelType" preference, after which the
        // dialog shows its error view.
        swipe(list, row);
        assertFalse(PreferenceStore.getInstance().containsKey(TEST_PACKAGE + "_modelType"));
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.error).getVisibility());
    }

    private VoiceAssistantActivity open() throws Exception {
        // Installs the package, then selects it on the main screen with true as the second
        // argument before the assistant button is used.
        main = installTestPackage();
        main.onSelected(TEST_PACKAGE, true);
        return open(main);
    }

    /**
     * Requires the main screen's voice assistant button to be VISIBLE, clicks it and returns the
     * VoiceAssistantActivity that the click started. The restart path shares this overload by
     * passing in a main screen it obtained itself.
     */
    private static VoiceAssistantActivity open(MCPActivity main) throws Exception {
        settle(300);
        View button = main.findViewById(R.id.voiceAssistantButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        VoiceAssistantActivity va = startNext(VoiceAssistantActivity.class);
        settle(300);
        return va;
    }

    /** The chat without the intro bubble, as type:text. */
    private static List<String> bubbles(VoiceAssistantActivity va) {
        List<String> out = new ArrayList<>();
        // ButtonItems are skipped. Any other item without text, such as the loading SpacerItem, is
        // listed only by its simple class name.
        for (ViewItem item : ((MessageAdapter) va.chatList.getAdapter()).items)
            if (item instanceof TextItem)
                out.add("TextItem:" + ((TextItem) item).text);
            else if (item instanceof CardItem)
                out.add("CardItem:" + ((CardItem) item).text);
            else if (!(item instanceof ButtonItem))
                out.add(item.getClass().getSimpleName());
        return out;
    }

    /** A key of a hardware keyboard, down and up, handed to the window as Android does: pre-IME first. */
    private static void press(View window, int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, keyCode);
            // The normal dispatch runs only when the pre-IME pass returns false, so each key event
            // is handled by at most one of the two paths.
            if (!window.dispatchKeyEventPreIme(event))
                window.dispatchKeyEvent(event);
        }
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Returns the shadow of the most recently created SpeechRecognizer, so callbacks reach the
        // one made by the latest mic click.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        // A single candidate is stored under RESULTS_RECOGNITION, the key Android uses for both
        // partial and final recognition results.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    private static void swipe(RecyclerView list, View row) throws InterruptedException {
        // The swipe runs along the row's vertical centre.
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        settle(1000);
    }
}
