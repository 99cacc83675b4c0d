/*
 * Reads faq.json from the packages folder once, when the class loads, into a JSON object whose
 * keys "1", "2", … each hold a chapter with a name and a children array. From it, the store builds
 * the chapter names and, per chapter, lists of questions and answers. Callers index chapters from
 * zero, so index 0 is key "1".
 */
package de.garvatia.gtk.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.garvatia.gtk.util.StorageManager;

public final class FaqStore {

    private JSONObject root = new JSONObject();

    private ArrayList<String>[] questions;
    private ArrayList<String>[] answers;
    public String[] names;


    /**
     * Created eagerly, so the file is read the first time the class is used.
     */
    private static final FaqStore instance = new FaqStore();

    private FaqStore() {
        InputStream stream = null;
        Reader reader = null;
        try {
            // The buffer is sized from available() and filled by a single read; any IO or JSON
            // error is logged and leaves root empty.
            stream = new FileInputStream(new File(StorageManager.getInstance().getPackagesDir() + File.separator + "faq.json"));
            reader = new InputStreamReader(stream, "UTF-8");
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            root = new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();

        } catch(JSONException e) {
            e.printStackTrace();
        } finally{
            if(stream != null){
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A missing or invalid faq.json leaves root empty: the store then has no chapters.
        loadNames();
        // loadNames must run first, since loadLists sizes its arrays from names.
        answers = loadLists("answer");
        questions = loadLists("question");
    }

    public static FaqStore getInstance() {
        return instance;
    }

    /**
     * Loads question/answer from Json into Java structure
     * Creates one list of strings for every tab
     * (each tab represents a faq chapter) which contains its questions/answers
     *
     * @param name question or answer
     */
    private ArrayList<String>[] loadLists(String name) {
        // Generic arrays can't be created directly, so a raw array is used; each slot is filled
        // right below.
        ArrayList<String>[] lists = new ArrayList[names.length];
        for(int it = 0; it < names.length; it ++) {
            lists[it] = new ArrayList<>();
            // List index it holds chapter key it+1; for it = 0 the children of "1" are read.
            JSONArray faqItems = getChildren(it+1);
            try {
                for (int item = 0; item < faqItems.length(); item++) {
                    String strValue = faqItems.getJSONObject(item).getString(name);
                    // Strips <sup> tags whose closing tag is written <//sup>, keeping their text;
                    // this must come before the next line, which turns every "//" into "/" and
                    // would stop the pattern from matching.
                    strValue = strValue.replaceAll("<sup>([^<]*)<//sup>", "$1");
                    strValue = strValue.replaceAll("//", "/");
                    lists[it].add(strValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lists;
    }

    /**
     * Names come in the numeric chapter order "1", "2", ... used by loadLists, one per key of root.
     */
    private void loadNames () {
        if(names == null){
            ArrayList<String> list = new ArrayList<>();
            Iterator<String> keys =  root.keys();
            try {
                while (keys.hasNext()) {
                    keys.next();
                    // The key count only sets how many lookups run; each lookup uses the next
                    // number. With keys "1", "2", "4", the lookup of "3" throws, leaving two
                    // names.
                    JSONObject tab = root.getJSONObject(String.valueOf(list.size() + 1));
                    list.add(tab.getString("name"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            names = new String[list.size()];
            names = list.toArray(names);
        }
    }

    private JSONArray getChildren(int chapterNumber) {
        try {
            return root.getJSONObject(String.valueOf(chapterNumber)).getJSONArray("children");
        } catch (JSONException e) {
            e.printStackTrace();
            // Null when the chapter or its children array is missing.
            return null;
        }
    }

    /**
     * chapter is the zero-based index; returns a new array copied from the list.
     */
    public final String[] getQuestions (int chapter) {
        String[] array = new String[questions[chapter].size()];
        return questions[chapter].toArray(array);
    }

    public final String[] getAnswers (int chapter) {
        String[] array = new String[answers[chapter].size()];
        return answers[chapter].toArray(array);
    }



}
