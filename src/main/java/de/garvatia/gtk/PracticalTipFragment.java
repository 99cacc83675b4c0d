/*
 * Shows one content component's chapters as a vertical list. onCreate reads the component id from
 * the "DYK" argument, takes the title and chapters from the selected car's ContentStore, and loads
 * and rewrites each chapter's HTML file. onCreateView hands the ScreenState array to
 * PracticalTipsAdapter inside the base fragment's view, and onResume sets the header title.
 * Without a non-empty "DYK" argument, chapters stays null and title stays empty.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.PracticalTipsAdapter;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.manifest.ManifestComponent;
import de.garvatia.gtk.model.ScreenState;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;

public final class PracticalTipFragment extends BaseTabFragment {

    /**
     * Null unless onCreate finds an id, and it is passed to the adapter unchanged.
     */
    private ScreenState[] chapters;
    private String title = "";
    private String dykId = "dyk";
    ContentStore contentStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        try {
            args = getArguments();
            if (args != null && args.containsKey("DYK")) {
                dykId = args.getString("DYK");
                if (dykId == null || dykId.length() == 0) {
                    // An empty id returns early, leaving title empty and chapters null.
                    return;
                }
                contentStore = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
                title = contentStore.getComponentTitle(dykId);
                ManifestComponent.Chapter[] foundChapters = contentStore.getComponentChapters(dykId);
                // One ScreenState per chapter, in the same order.
                this.chapters = new ScreenState[foundChapters.length];
                for (int i = 0; i < foundChapters.length; i++) {
                    ScreenState chapter = new ScreenState(getActivity());
                    // name holds the chapter details text, and description holds the chapter's
                    // file name.
                    chapter.name = foundChapters[i].getDetails();
                    chapter.description = foundChapters[i].getFile();
                    if (chapter.thumbnail == null) {
                        ContentStore store = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
                        chapter.category = "file://" + store.getContentFilePath(chapter.description);
                        chapter.subcategory = chapter.category.substring(0, chapter.category.lastIndexOf("/") + 1);
                        File asHtml = new File(store.rootPath, chapter.description);
                        // thumbnail holds the whole HTML text read from rootPath plus the file
                        // name.
                        chapter.thumbnail = StorageManager.getInstance().readFile(asHtml);
                        // Every "400px" in the HTML becomes "100%".
                        chapter.thumbnail = chapter.thumbnail.replaceAll("400px", "100%");
                        // Puts a style block giving paragraphs 10 px side padding before the first
                        // "<link". HTML without "<link" gets no style.
                        chapter.thumbnail = chapter.thumbnail.replaceFirst("<link",
                                "<style>p{padding-left: 10px; padding-right: 10px;}</style>\n" + "<link");
                    }
                    chapters[i] = chapter;
                }
            }
        } catch (Throwable t) {
            // If a chapter fails, the array is already allocated, so that entry and all later ones
            // stay null.
            t.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The base view must be a ViewGroup, because the list is appended to it as a child.
            View result = super.onCreateView(inflater, container, savedInstanceState);
            getGuiController().setHeaderVisible(false);

            RecyclerView view = ( RecyclerView ) inflater.inflate(R.layout.practical_tip_view, container, false);

            view.setHasFixedSize(true);
            PracticalTipsAdapter adapter = new PracticalTipsAdapter(( AppCompatActivity) getActivity(), chapters);
            view.setAdapter(adapter);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            view.setLayoutManager(layoutManager);

            ((ViewGroup) result).addView(view);
            return result;
        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
            try {
                Context c = getContext();
                TextView errTextView = new TextView(c);
                errTextView.setText(c.getText(R.string.techErrorOnViewCreate));
                return errTextView;
            } catch (Throwable te) {
                te.printStackTrace();
                TextView errTextView = new TextView(getContext());
                errTextView.setText(t.getMessage());
                return errTextView;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume; the title is empty when no id was given.
        getGuiController().setTitle(title);
    }
}
