/*
 * Chat screen where questions, typed or spoken, go to the assistant backend and the returned
 * bubbles are shown, stored in a per-package history and, for spoken questions, read aloud.
 * onCreate wires the views and listeners, creates the recognizer and the text-to-speech engine,
 * adds the intro bubble, starts the understandings download and replays the saved history. A
 * spoken question flows through RecognizerListener: partial results fill one TextItem, the final
 * text is rewritten with the understandings, a loading bubble is added and sendQuery starts
 * QueryTask, whose onPostExecute calls showAnswer. dialogState links the two halves, so that only
 * answers to spoken questions are spoken.
 */
package de.garvatia.gtk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.cui.CuiStyle;
import de.garvatia.cui.adapter.MessageAdapter;
import de.garvatia.cui.bean.Entity;
import de.garvatia.cui.bean.ResponseHolderVideo;
import de.garvatia.cui.bean.Understanding;
import de.garvatia.cui.bean.view.ButtonItem;
import de.garvatia.cui.bean.view.CardItem;
import de.garvatia.cui.bean.view.LabelItem;
import de.garvatia.cui.bean.view.TextItem;
import de.garvatia.cui.bean.view.ViewItem;
import de.garvatia.cui.selectable.SelectableContent;
import de.garvatia.cui.selectable.SelectableImage;
import de.garvatia.cui.selectable.SelectableImageLarge;
import de.garvatia.cui.selectable.SelectableMovieLarge;
import de.garvatia.cui.speech.SpeechRecognitionManager;
import de.garvatia.cui.speech.TtsManager;
import de.garvatia.cui.storage.EntityStore;
import de.garvatia.cui.util.UnderstandingsParser;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The voice assistant's chat screen: questions are typed or spoken, the answers come from the
 * assistant backend (CuiStyle.getBackendUrl(), the catalogue's psaBackendURL) as bubbles and are read
 * aloud.
 */
public class VoiceAssistantActivity extends BaseActivity {

    enum SpeechState {
        IDLE,
        /**
         * A question was asked; its answer is read aloud when it arrives.
         */
        LISTENING
    }

    /**
     * The content package the assistant answers for.
     */
    static final class AppConfig {
        final String uniqueName;

        AppConfig(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    /**
     * Read from GTKApp on each onResume.
     */
    boolean online;
    RecyclerView chatList;
    EditText chatInput;
    ViewGroup interactionLayout;
    View speechVisualizerLayout;
    AppConfig appConfig;
    PreferenceStore preferences;
    SpeechRecognitionManager voiceRecognizer;
    TtsManager ttsPlayer;
    ViewItem.Action itemActions;
    /**
     * Set to LISTENING in RecognizerListener.onResult after the query has started and back to IDLE
     * by resetSpeechUi; showAnswer reads it to decide whether to speak.
     */
    SpeechState dialogState = SpeechState.IDLE;

    private MessageAdapter adapter;
    private EntityStore history;
    /**
     * The intro bubble, taken away with the first question.
     */
    private ButtonItem intro;
    private View micButton;
    private View stopButton;
    private View sendButton;
    /**
     * The bubble of the question being spoken, filled by the recognizer's partial results.
     */
    private TextItem spokenQuestion;
    /**
     * The hard words of the understandings file, with the spellings the recognizer gives for them.
     */
    private Understanding[] understandings = new Understanding[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception at any step is printed and skips every later step, so fields assigned after
        // it stay null.
        try {
            applyOrientation();
            setContentView(R.layout.activity_voice_assistant);
            preferences = PreferenceStore.getInstance();
            ContentStore car = ((GTKApp) getApplication()).getSelectedCar();
            // The package's content id names the package in the backend query, the history file
            // name, the preference key and the package directory lookups.
            appConfig = new AppConfig(car.contentId);

            chatList = (RecyclerView) findViewById(R.id.chatList);
            chatInput = (EditText) findViewById(R.id.chatInput);
            interactionLayout = (ViewGroup) findViewById(R.id.interactionLayout);
            speechVisualizerLayout = findViewById(R.id.speechVisualizerLayout);
            micButton = findViewById(R.id.micButton);
            stopButton = findViewById(R.id.stopButton);
            sendButton = findViewById(R.id.sendButton);
            View keyboardButton = findViewById(R.id.keyboardButton);
            View settingsButton = findViewById(R.id.settingsButton);

            adapter = new MessageAdapter(this, new ArrayList<ViewItem>());
            chatList.setLayoutManager(new LinearLayoutManager(this));
            chatList.setAdapter(adapter);
            chatList.addOnLayoutChangeListener(new BottomScrollListener(this));
            chatInput.setOnEditorActionListener(new EditorActionListener(this));
            sendButton.setOnClickListener(new SendClickListener(this));
            stopButton.setOnClickListener(new ToggleClickListener(this));
            settingsButton.setOnClickListener(new SettingsClickListener(this));
            keyboardButton.setOnClickListener(new EditLastMessageListener(this));
            // VoiceListenStarter runs on a later pass of the UI queue, after the click itself has
            // been handled.
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.post(new VoiceListenStarter(VoiceAssistantActivity.this));
                }
            });

            // A long press on a question puts it back into the input field.
            itemActions = new ViewItem.Action() {
                // This action is attached to replayed stored questions and to each spoken
                // question, all of them TextItems, which the cast relies on.
                @Override
                public boolean onAction(ViewItem item) {
                    showChatInput();
                    chatInput.setText(((TextItem) item).text);
                    chatInput.setSelection(chatInput.getText().length());
                    return true;
                }
            };

            // Both engines use the app locale; TTS failures go to the two callbacks, and
            // RecognizerListener turns recognizer events into chat bubbles.
            ttsPlayer = new TtsManager(this, GTKApp.getLocale(), new VoiceInitFailedCallback(this), new VoiceLangUnsupportedCallback(this));
            voiceRecognizer = new SpeechRecognitionManager(this, GTKApp.getLocale(), new RecognizerListener());
            // Requested without waiting for the answer: the recognizer set up above does not
            // depend on the grant.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }

            // The intro is added before the history is replayed, so it sits above the earlier
            // conversation.
            addIntro(car);
            // Until this download succeeds, understandings stays an empty array and spoken text is
            // sent unchanged.
            new UnderstandingsTask(this).execute();
            // One history file per package, so each selected car has its own conversation.
            history = new EntityStore(this, "va_history_" + appConfig.uniqueName + ".db");
            Entity[] recent = history.loadRecent();
            // loadRecent gives the newest first
            for (int i = recent.length - 1; i >= 0; i--) {
                if (recent[i] != null) {
                    // Every stored entity is cast to ViewItem; only TextItem and CardItem need
                    // their transient parts restored, the action and the card views, while other
                    // items are added as loaded.
                    ViewItem item = (ViewItem) recent[i];
                    if (item instanceof TextItem) {
                        item.action = itemActions;
                    } else if (item instanceof CardItem) {
                        buildCard((CardItem) item);
                    }
                    adapter.addItem(item);
                }
            }
            // Posted so the scroll runs after the RecyclerView has laid out the replayed items.
            chatList.post(new ScrollToBottomRunnable(this));

            // The five arrays are parallel, one entry per button: view, title, text, key and
            // follow-up, each follow-up doing nothing.
            interactionLayout.postDelayed(new TooltipBuilderRunnable(this,
                    new View[]{micButton, keyboardButton, settingsButton},
                    new String[]{getString(R.string.hipVaMicTitle), getString(R.string.hipVaKeyboardTitle), getString(R.string.hipVaSettingsTitle)},
                    new String[]{getString(R.string.hipVaMic), getString(R.string.hipVaKeyboard), getString(R.string.hipVaSettings)},
                    new String[]{"Hip_VA_MIC", "Hip_VA_KEYBOARD", "Hip_VA_SETTINGS"},
                    new Runnable[]{NoOpRunnable.INSTANCE, NoOpRunnable.INSTANCE, NoOpRunnable.INSTANCE}), CuiStyle.getShortDelay());

            // The catalogue's type of the package is the model type the assistant answers for.
            for (PibDownloadModelPackage pkg : ContentPackageManager.getInstance().getPackageList()) {
                // Every package of the list with this name writes the key, so with duplicates the
                // last one wins.
                if (appConfig.uniqueName.equals(pkg.getName())) {
                    preferences.putString(appConfig.uniqueName + "_modelType", pkg.getType());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Read again on each resume, since the connection can change while the screen is away.
            online = ((GTKApp) getApplication()).isNetworkConnected();
            chatList.post(new ActivityStartRunnable(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The try keeps a failed onCreate, which can leave these fields null, from skipping
            // super.onDestroy.
            voiceRecognizer.destroy();
            ttsPlayer.shutdown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The intro bubble offers the first keywords of the package's index as example questions.
     */
    private void addIntro(ContentStore car) {
        intro = new ButtonItem();
        intro.title = getString(R.string.vaIntroTitle);
        intro.subtitle = getString(R.string.vaIntroText);
        // The index is read as a JSON array of strings and at most three become options: five
        // keywords give the first three, two keywords give both.
        String[] keywords = new Gson().fromJson(StorageManager.readFile(new File(car.rootPath, "index_main.json")), String[].class);
        intro.options = Arrays.copyOf(keywords, Math.min(3, keywords.length));
        intro.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an option sends its text as a typed question, through the same path as
                // the send button.
                chatInput.setText(((TextView) v).getText());
                sendTypedText();
            }
        };
        adapter.addItem(intro);
    }

    /**
     * A disabled mic stays visible but is dimmed to 40 percent opacity.
     */
    void updateMicState(boolean enabled) {
        micButton.setEnabled(enabled);
        micButton.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * The stop button shows while the assistant listens or speaks.
     */
    void setSpeechActive(boolean active) {
        stopButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Only UI and state are reset; the recognizer and TTS are left as they are.
     */
    void resetSpeechUi() {
        speechVisualizerLayout.setVisibility(View.GONE);
        setSpeechActive(false);
        dialogState = SpeechState.IDLE;
    }

    void showChatInput() {
        chatInput.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        chatInput.requestFocus();
        AppApplication.showKeyboard(chatInput);
    }

    void hideChatInput() {
        AppApplication.hideKeyboard(chatInput.getWindowToken());
        // Clearing the text means a later showChatInput starts empty unless a long press fills it.
        chatInput.setText("");
        chatInput.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * Returns true so the editor action counts as handled; the text goes through a fresh
     * SendClickListener as if the send button were clicked.
     */
    boolean sendTypedText() {
        new SendClickListener(this).onClick(chatInput);
        return true;
    }

    void removeDisclaimer() {
        adapter.removeItem(adapter.items.indexOf(intro));
    }

    /**
     * Takes the last position, so the list must not be empty.
     */
    void removeLastItem() {
        adapter.removeItem(adapter.getItemCount() - 1);
    }

    /**
     * Opens the content page an answer picture belongs to; imageSpec is "page#image".
     */
    View.OnClickListener createSelectionClickListener(String title, String imageSpec) {
        // Only the page part before '#' is kept, so "page.html#img.png" opens page.html with the
        // given title.
        return new ContentOpenClickListener(this, title, imageSpec.substring(0, imageSpec.indexOf('#')));
    }

    /**
     * Stores the question and asks the backend; the answer replaces the loading bubble.
     */
    void sendQuery(TextItem question) {
        // The question is stored before the request, so it stays in the history even when no
        // answer arrives.
        history.save(question);
        // the loading bubble the caller has just added
        new QueryTask(this, question.text, adapter.getItem(adapter.getItemCount() - 1)).execute();
        chatList.post(new ScrollToBottomRunnable(this));
    }

    /**
     * The placeholder is removed by identity, so bubbles added while the request ran do not change
     * which one goes.
     */
    private void showAnswer(List<ViewItem> items, ViewItem placeholder) {
        adapter.removeItem(adapter.items.indexOf(placeholder));
        // An empty list stands for every QueryTask failure as well as an empty answer, so both
        // show the no-answer text.
        if (items.isEmpty()) {
            LabelItem none = new LabelItem();
            none.value = getString(R.string.vaNoAnswer);
            items.add(none);
        }
        // Only card texts and label values are spoken, joined in bubble order; a label "Yes."
        // followed by a card "See the manual." becomes "Yes. See the manual.". Other bubbles are
        // shown but not spoken.
        StringBuilder speech = new StringBuilder();
        for (ViewItem item : items) {
            if (item instanceof CardItem) {
                buildCard((CardItem) item);
                speech.append(((CardItem) item).text).append(' ');
            } else if (item instanceof LabelItem) {
                speech.append(((LabelItem) item).value).append(' ');
            }
            adapter.addItem(item);
            // Each answer bubble is saved after its question, keeping the history in conversation
            // order.
            history.save(item);
        }
        // Typed questions leave dialogState IDLE, so their answers are not read aloud.
        if (dialogState == SpeechState.LISTENING) {
            ttsPlayer.speak(speech.toString().trim());
            setSpeechActive(true);
        }
        chatList.post(new ScrollToBottomRunnable(this));
    }

    /**
     * Builds the card's views from its pages, pictures and video.
     */
    private void buildCard(CardItem card) {
        // Any exception is printed and keeps the views built so far, so a malformed card is shown
        // in part.
        try {
            for (int i = 0; i < card.pages.length; i++) {
                String[] page = card.pages[i];
                View.OnClickListener open = new ContentOpenClickListener(this, page[0], page[1]);
                // The first page becomes the header and the later ones links, in page order; each
                // page entry needs three strings.
                if (i == 0) {
                    card.header = new SelectableContent(this);
                    card.header.views.title.setText(page[0]);
                    card.header.views.subtitle.setText(page[2]);
                    card.header.setOnClickListener(open);
                } else {
                    SelectableImage link = new SelectableImage(this);
                    link.views.title.setText(page[0]);
                    link.views.subtitle.setText(page[2]);
                    link.setOnClickListener(open);
                    card.links.add(link);
                }
            }
            for (String[] picture : card.pictures) {
                SelectableImageLarge image = new SelectableImageLarge(this);
                image.setTitle(picture[0]);
                // Only the part after '#' names the file under the package's dm/ folder:
                // "page.html#img.png" loads dm/img.png, while the tap listener gets the whole
                // spec.
                image.setImage(BitmapFactory.decodeFile(StorageManager.getInstance().getSubDir(appConfig.uniqueName)
                        + "/dm/" + picture[1].substring(picture[1].indexOf('#') + 1)));
                image.setOnClickListener(new ImageViewerClickListener(this, picture[1], picture[0]));
                card.images.add(image);
            }
            if (card.video != null) {
                card.footer = new SelectableMovieLarge(this);
                // The thumbnail is decoded off the UI thread; the footer tile stays empty until
                // LoadVideoTask fills it.
                new LoadVideoTask(this, card.video, card.footer).execute();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one TextItem per spoken question in spokenQuestion, from the first partial result
     * until onFinished clears it.
     */
    private final class RecognizerListener implements SpeechRecognitionManager.Listener {

        @Override
        public void onListeningStarted() {
            runOnUiThread(new LayoutTransitionRemover(VoiceAssistantActivity.this));
        }

        @Override
        public void onSpeechStatus(boolean active) {
            runOnUiThread(new VoiceStatusVisibilityTask(VoiceAssistantActivity.this, active));
        }

        @Override
        public void onPartialResult(String text) {
            // The first partial result of a question removes the intro and adds the question
            // bubble; later ones only rewrite its text in place.
            if (spokenQuestion == null) {
                removeDisclaimer();
                spokenQuestion = new TextItem(text);
                spokenQuestion.action = itemActions;
                adapter.addItem(spokenQuestion);
                chatList.post(new ScrollToBottomRunnable(VoiceAssistantActivity.this));
            } else {
                spokenQuestion.text = text;
                adapter.notifyItemChanged(adapter.items.indexOf(spokenQuestion));
            }
        }

        @Override
        public void onResult(String text) {
            // Each variant is replaced case-insensitively and literally: Pattern.quote stops regex
            // characters in a variant from acting, and quoteReplacement keeps $ and backslashes in
            // the word literal. With variant "foo bar" and word "Foobar", "What is FOO BAR"
            // becomes "What is Foobar".
            for (Understanding understanding : understandings)
                for (String variant : understanding.variants)
                    text = text.replaceAll("(?i)" + Pattern.quote(variant), Matcher.quoteReplacement(understanding.word));
            // The rewritten text goes through onPartialResult, so the bubble shows the corrected
            // question and is created there if no partial result came.
            onPartialResult(text);
            // Taken before onFinished, which sets spokenQuestion to null.
            TextItem question = spokenQuestion;
            onFinished();
            // The loading bubble must be added before sendQuery, which takes the last item as the
            // placeholder.
            adapter.addPlaceholderItem();
            sendQuery(question);
            // Set after the query starts; QueryTask answers on a later UI pass, so showAnswer
            // still sees LISTENING and reads the answer aloud.
            dialogState = SpeechState.LISTENING;
        }

        @Override
        public void onFinished() {
            // Also reached from onResult, so every finished session, with or without a result,
            // stops listening and restores the layout transitions.
            spokenQuestion = null;
            new VoiceListenStopper(VoiceAssistantActivity.this).run();
            new LayoutTransitionInstaller(VoiceAssistantActivity.this).run();
        }
    }

    /**
     * Asks the backend: GET &lt;backend&gt;?q=&lt;question&gt;&amp;package=&lt;uniqueName&gt;. The answer
     * is a JSON array of bubbles, each an object of the bean class named by its "type" (LabelItem,
     * CardItem, ...); anything unreadable counts as no answer.
     */
    private static final class QueryTask extends AsyncTask<Void, Void, List<ViewItem>> {
        private final VoiceAssistantActivity outer;
        private final String question;
        /**
         * Kept by reference so showAnswer can remove exactly this bubble.
         */
        private final ViewItem placeholder;

        QueryTask(VoiceAssistantActivity outer, String question, ViewItem placeholder) {
            this.outer = outer;
            this.question = question;
            this.placeholder = placeholder;
        }

        @Override
        protected List<ViewItem> doInBackground(Void... params) {
            List<ViewItem> items = new ArrayList<>();
            try {
                // Both values are URL-encoded; for a spoken question the text is the one after the
                // understandings were applied.
                String json = HttpUtils.fetchText(CuiStyle.getBackendUrl()
                        + "?q=" + URLEncoder.encode(question, "UTF-8")
                        + "&package=" + URLEncoder.encode(outer.appConfig.uniqueName, "UTF-8"));
                Gson gson = new Gson();
                for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                    String type = element.getAsJsonObject().get("type").getAsString();
                    // The type is a simple class name in the view bean package, so "LabelItem"
                    // loads de.garvatia.cui.bean.view.LabelItem; an unknown type throws and drops
                    // the whole answer through the catch.
                    items.add((ViewItem) gson.fromJson(element, Class.forName("de.garvatia.cui.bean.view." + type)));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Bubbles read before the failure are cleared too, so one bad element or a network
                // error gives an empty list and the no-answer bubble.
                items.clear();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ViewItem> items) {
            outer.showAnswer(items, placeholder);
        }
    }

    /**
     * Fetches and reads the understandings file (GTKApp.getUnderstandingsUrl()).
     */
    private static final class UnderstandingsTask extends AsyncTask<Void, Void, Understanding[]> {
        private final VoiceAssistantActivity outer;

        UnderstandingsTask(VoiceAssistantActivity outer) {
            this.outer = outer;
        }

        @Override
        protected Understanding[] doInBackground(Void... params) {
            try {
                return UnderstandingsParser.parseUnderstandings(new StringReader(HttpUtils.fetchText(GTKApp.getUnderstandingsUrl())));
            } catch (Throwable e) {
                e.printStackTrace();
                // Null rather than an empty array, so a failed download keeps the current
                // understandings.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Understanding[] result) {
            if (result != null)
                outer.understandings = result;
        }
    }

    /**
     * Loads an answer video's thumbnail from the content package and makes the video tile
     * playable.
     */
    static final class LoadVideoTask extends AsyncTask<Void, Void, Bitmap> {
        final VoiceAssistantActivity outer;
        private final ResponseHolderVideo video;
        private final SelectableMovieLarge view;

        LoadVideoTask(VoiceAssistantActivity outer, ResponseHolderVideo video, SelectableMovieLarge view) {
            this.outer = outer;
            this.video = video;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // thumbnail is resolved against the package directory; decodeFile gives null for a
            // missing or unreadable file.
            return BitmapFactory.decodeFile(new File(StorageManager.getInstance().getSubDir(outer.appConfig.uniqueName), video.thumbnail).getPath());
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            // Title, duration and click listener are set only here, so the tile is not playable
            // until the thumbnail task ends.
            view.setBackgroundThumb(new BitmapDrawable(outer.getResources(), thumb));
            view.setDuration(video.duration);
            view.setTitle(video.title);
            view.setOnClickListener(new VideoClickListener(this, video));
        }
    }
}
