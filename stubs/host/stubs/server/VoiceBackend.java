package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stands for the voice assistant's backend, the catalogue's configuration.psaBackendURL (route
 * "/psa/"). GET &lt;url&gt;?q=&lt;question&gt;&amp;package=&lt;package name&gt; answers a JSON array of chat
 * bubbles, each an object of a bean class of de.garvatia.cui.bean.view named by "type".
 * <p>
 * The answer is computed from the content of the package the catalogue (www/&lt;host&gt;/.../pib_*.json)
 * names: the index keywords (index_main.json) with the most words found in the question, and their
 * index entries (index_sub.json) that lie under dm/. It is one CardItem: text = the first paragraph
 * of the first page (at its anchor), pages = {entry text, file relative to dm/, keyword}, pictures =
 * {alt text, "page#image"} for each &lt;img&gt; of those pages, video = the film chapter (manifest
 * movieChapters) that targets one of the pages, streamed from the catalogue's movieURL. Nothing
 * found gives [].
 */
final class VoiceBackend {

    private static final Pattern PARAGRAPH = Pattern.compile("<p(?:\\s[^>]*)?>(.*?)</p>", Pattern.DOTALL);
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*?src=\"([^\"]+)\"[^>]*>");
    private static final Pattern ALT = Pattern.compile("alt=\"([^\"]*)\"");

    private VoiceBackend() {
    }

    static void ask(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        StubServer.sendJson(ex, answer(q.getOrDefault("q", ""), q.getOrDefault("package", "")));
    }

    static JsonArray answer(String question, String packageName) throws IOException {
        JsonArray answer = new JsonArray();
        JsonObject entry = catalogueEntry(packageName);
        if (entry == null)
            return answer;
        URI content = URI.create(entry.get("contentURL").getAsString());
        File dir = new File(StubServer.stubsDir(), "server/www/" + content.getHost() + content.getPath().replaceFirst("\\.zip$", ""));
        Gson gson = new Gson();
        String[] keywords = gson.fromJson(read(new File(dir, "index_main.json")), String[].class);
        String[][][] entries = gson.fromJson(read(new File(dir, "index_sub.json")), String[][][].class);

        List<String> words = words(question);
        int best = 0;
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < keywords.length; i++) {
            int score = 0;
            for (String w : words(keywords[i]))
                for (String q : words)
                    if (q.startsWith(w) || w.startsWith(q)) {
                        score++;
                        break;
                    }
            if (score > best) {
                best = score;
                groups.clear();
            }
            if (score == best && score > 0)
                groups.add(i);
        }

        JsonArray pages = new JsonArray();
        for (int g : groups)
            for (String[] e : entries[g])
                if (e[1].startsWith("dm/"))
                    pages.add(array(e[0], e[1].substring(3), keywords[g]));
        if (pages.size() == 0)
            return answer;

        Set<String> files = new LinkedHashSet<>();
        for (JsonElement p : pages)
            files.add(p.getAsJsonArray().get(1).getAsString().replaceFirst("#.*", ""));
        JsonArray pictures = new JsonArray();
        for (String file : files) {
            Matcher img = IMAGE.matcher(read(new File(dir, "dm/" + file)));
            while (img.find()) {
                Matcher alt = ALT.matcher(img.group());
                String src = URI.create(file).resolve(img.group(1)).getPath();
                pictures.add(array(alt.find() ? alt.group(1) : src, file + "#" + src));
            }
        }

        JsonObject card = new JsonObject();
        card.addProperty("type", "CardItem");
        card.addProperty("text", paragraph(dir, pages.get(0).getAsJsonArray().get(1).getAsString()));
        card.add("pages", pages);
        card.add("pictures", pictures);
        JsonObject manifest = gson.fromJson(read(new File(dir, "manifest.json")), JsonObject.class);
        if (manifest.has("movieChapters")) {
            for (JsonElement c : manifest.getAsJsonArray("movieChapters")) {
                JsonObject chapter = c.getAsJsonObject();
                String target = chapter.get("target").getAsString();
                if (target.startsWith("dm/") && files.contains(target.substring(3).replaceFirst("#.*", ""))) {
                    int number = chapter.get("number").getAsInt();
                    String padded = number > 9 ? Integer.toString(number) : "0" + number;
                    JsonObject video = new JsonObject();
                    video.addProperty("videoUrl", entry.get("movieURL").getAsString());
                    video.addProperty("title", chapter.get("title").getAsString());
                    video.addProperty("duration", chapter.get("duration").getAsInt());
                    video.addProperty("thumbnail", manifest.has("x3version") && manifest.get("x3version").getAsInt() >= 2
                            ? "thumbs/" + padded + ".jpg" : "dm/images/" + padded + ".jpg");
                    card.add("video", video);
                    break;
                }
            }
        }
        answer.add(card);
        return answer;
    }

    /** The package's entry in the served catalogues, or null. */
    private static JsonObject catalogueEntry(String packageName) throws IOException {
        List<Path> catalogues;
        try (Stream<Path> walk = Files.walk(new File(StubServer.stubsDir(), "server/www").toPath())) {
            catalogues = walk.filter(p -> p.getFileName().toString().matches("pib_.*\\.json")).toList();
        }
        for (Path c : catalogues) {
            JsonObject pib = new Gson().fromJson(Files.readString(c), JsonObject.class);
            for (JsonElement model : pib.getAsJsonArray("downloads"))
                for (JsonElement pkg : model.getAsJsonObject().getAsJsonArray("downloads"))
                    if (packageName.equals(pkg.getAsJsonObject().get("name").getAsString()))
                        return pkg.getAsJsonObject();
        }
        return null;
    }

    /** The text of the page's first paragraph, after the anchor when the file has one. */
    private static String paragraph(File dir, String file) throws IOException {
        String[] parts = file.split("#", 2);
        String html = read(new File(dir, "dm/" + parts[0]));
        int from = parts.length > 1 ? Math.max(0, html.lastIndexOf("<", html.indexOf("id=\"" + parts[1] + "\""))) : 0;
        Matcher p = PARAGRAPH.matcher(html);
        return p.find(from) ? p.group(1).replaceAll("<[^>]+>", "").trim() : "";
    }

    /** Lower-case words of at least three letters or digits. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() >= 3)
                words.add(w);
        return words;
    }

    private static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values)
            a.add(v);
        return a;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
