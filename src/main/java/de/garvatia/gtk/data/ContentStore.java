/*
 * Loads one content item's manifest from its storage subfolder and turns it into movie items,
 * chapter groups, clip sets and menu trees on demand. The constructor parses manifest.json with
 * Gson. For clip-list manifests it builds the clip sets at once through buildClips, which calls
 * buildChapters for each group; buildChapters appends to the shared items and groups arrays.
 * Manifests without a clip list get their items later, from movie chapters in loadItems. Menu
 * entries, titles, clusters and component items are all found by scanning dm's components by name.
 * If the folder or manifest is missing, dm stays null, lookups fall back to empty results or
 * defaults, and a matching selected-car preference is cleared.
 */
package de.garvatia.gtk.data;

import android.util.Log;

import com.google.gson.Gson;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.data.manifest.Manifest;
import de.garvatia.gtk.data.manifest.ManifestComponent;
import de.garvatia.gtk.data.manifest.ManifestMovieChapter;
import de.garvatia.gtk.data.manifest.ManifestMovieClip;
import de.garvatia.gtk.model.RatedLabel;
import de.garvatia.gtk.model.TreeItem;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance per manifest / content item.
 */
public final class ContentStore {

    /**
     * Parsed manifest; stays null when the folder or manifest.json is missing, which is why every
     * lookup below checks it first.
     */
    public Manifest dm;

    /**
     * Content folder path, ends with a separator
     */
    public String rootPath;

    /**
     * Parsed dot dictionaries by file name
     */
    protected HashMap<String, IpicDictionary> dictionaries = null;

    /**
     * used to construct folder path
     */
    public String contentId;

    /**
     * Resolves the per-manifest subfolders that hold the movie files.
     */
    private StorageManager storage = StorageManager.getInstance();

    /**
     * Flat list of every movie item. It is either grown chapter by chapter in buildChapters or
     * filled in one pass by loadItems, and stays null until one of them runs.
     */
    private MovieItem[] items;
    /**
     * Chapter groups of all clip sets, in the order buildChapters appended them.
     */
    private MovieGroup[] groups;
    /**
     * One entry per manifest clip-list group; once non-null, buildClips does nothing more.
     */
    private MovieClipGroup[] clipSets;

    /**
     * The id names the storage subfolder and becomes contentId.
     */
    public ContentStore(final String id) {
        final long t = System.currentTimeMillis();
        // Turned off only once manifest.json is found in an existing folder, whatever the parse
        // result.
        boolean mustReset = true;

        File cf = storage.getSubDir(id);
        if (cf.exists()) {

            // Ends with a separator so that file names can be appended directly, as in
            // getContentFilePath.
            rootPath = cf.getAbsolutePath() + File.separator;

            contentId = id;

            // Cleared so that buildClips below starts from empty arrays and actually runs.
            items = null;
            groups = null;
            clipSets = null;

            final Gson gson = new Gson();

            File manifest_file = new File(rootPath, "manifest.json");

            if (manifest_file.exists()) {

                this.dm = gson.fromJson(StorageManager.getInstance().readFile(manifest_file), Manifest.class);
                if (dm != null && dm.hasClipList()) {
                    // Clip-list manifests are built here; chapter-only manifests wait for
                    // loadItems.
                    buildClips();
                }
                mustReset = false;
            }
        }

        // Content that cannot be loaded is dropped as the selected car; ids are compared ignoring
        // case.
        if (mustReset && PreferenceStore.getInstance().getString("pg.selectedCar", "").equalsIgnoreCase(id)) {
            PreferenceStore.getInstance().putString("pg.selectedCar", "");
        }

        Log.d("PGContentProvider", "create took: " + (System.currentTimeMillis() - t) + "ms");

    }

    /**
     * Turns one clip group's manifest chapters into MovieGroups, makes a MovieItem for each clip
     * and appends them to items and groups, returning only the new groups. Example: with 3
     * existing groups and a group of 2 chapters holding 4 and 2 clips, groups grows to 5, items
     * grows by 6 and a 2-element array is returned. items is replaced chapter by chapter but
     * groups only at the end, so a throwable midway leaves the earlier chapters' clips in items,
     * leaves groups unchanged and returns null.
     */
    private MovieGroup[] buildChapters(MovieClipGroup movieGroup) {
        try {
            if (groups == null) {
                groups = new MovieGroup[0];
            }

            // Holds only this call's groups, for the caller to store as the clip group's chapters.
            MovieGroup groups_sub[] = new MovieGroup[movieGroup.kapChapters.length];

            // Arrays have a fixed size, so existing groups are copied into a larger one and the
            // new chapters fill the tail.
            MovieGroup[] newGroups = new MovieGroup[groups.length + movieGroup.kapChapters.length];

            for (int i = 0; i < groups.length; i++) {
                newGroups[i] = groups[i];
            }

            for (int i = 0; i < movieGroup.kapChapters.length; i++) {
                ManifestMovieClip.Chapter chapter = movieGroup.kapChapters[i];
                MovieGroup cat = new MovieGroup(chapter, movieGroup.group);


                if (items == null) {
                    items = new MovieItem[0];
                }
                // Clips of one chapter, each linked through next to the following clip of the same
                // chapter; the last clip's next stays null, so the chain never crosses chapters.
                MovieItem[] _items_sub = new MovieItem[cat.clips.length];
                for (int j = 0; j < cat.clips.length; j++) {
                    ManifestMovieClip.Chapter.Clip clip = cat.clips[j];

                    MovieItem item = new MovieItem(clip);
                    item.owner = this;
                    // Marks a clip item: its duration is read from its own file later, and
                    // thumbPath names its thumbnail by src.
                    item.needsDuration = true;
                    // Each clip has its own file, movie/<src>.mp4, under the subfolder named after
                    // the manifest.
                    File cacheDir = storage.getSubDir(getManifestName());
                    item.file = new File(cacheDir, "/movie/" + item.src + ".mp4");
                    // Index 0 has no predecessor; for j > 0 the previous slot has always been
                    // filled.
                    if (j > 0 && _items_sub[j - 1] != null) {
                        _items_sub[j - 1].next = item;
                    }

                    _items_sub[j] = item;
                }

                // The chapter's items are appended after all earlier ones.
                MovieItem[] _items = new MovieItem[items.length + _items_sub.length];

                for (int j = 0; j < items.length; j++) {
                    _items[j] = items[j];
                }

                for (int j = 0; j < _items_sub.length; j++) {
                    _items[items.length + j] = _items_sub[j];
                }

                items = _items;
                cat.items = _items_sub;
                groups_sub[i] = cat;

                newGroups[groups.length + i] = cat;

            }
            groups = newGroups;
            return groups_sub;

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Runs only while clipSets is null and dm is set, so it builds at most once. Each manifest
     * group gets its chapters from buildChapters; if that returns null, the group's chapters stay
     * null.
     */
    private void buildClips() {

        try {
            if (clipSets == null && dm != null) {

                ManifestMovieClip[] grs = dm.getMovieClipList();

                // Assigned before the loop, so a throwable midway leaves later slots null and
                // still blocks a rebuild.
                clipSets = new MovieClipGroup[grs.length];

                for (int i = 0; i < grs.length; i++) {

                    MovieClipGroup mcg = new MovieClipGroup();
                    ManifestMovieClip mcd = grs[i];

                    mcg.group = mcd.getGroup();
                    mcg.kapChapters = mcd.getKaps();

                    MovieGroup[] cn = buildChapters(mcg);

                    if (cn != null) {
                        mcg.chapters = cn;
                    }

                    clipSets[i] = mcg;
                }

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Load all clips defined in manifest.json
     */
    private MovieItem[] loadItems() {
        // Returns the cached items when present. Clip-list manifests go through buildClips.
        // Chapter manifests get one item per chapter, all sharing the single movie.mp4 and told
        // apart by their start and duration.
        if (dm != null) {
            if (items == null) {
                if (dm.hasClipList()) {
                    buildClips();
                } else {
                    ManifestMovieChapter[] mch = dm.getMovieChapters();
                    items = new MovieItem[mch.length];
                    for (int i = 0; i < mch.length; i++) {
                        ManifestMovieChapter chap = mch[i];
                        MovieItem item = new MovieItem(chap);

                        File cacheDir = storage.getSubDir(getManifestName());
                        item.file = new File(cacheDir, "/movie.mp4");
                        item.owner = this;

                        items[i] = item;
                    }
                }
            }
        }
        return items;
    }

    public final String thumbPath(MovieItem item) {
        String retinaSuffix = "";

        if (GTKApp.isHighResolution()) {
            retinaSuffix = "@2x";
        }

        if (this.dm != null && this.dm.getVersion() >= 2) {
            return rootPath + "thumbs/" + (item.needsDuration ? item.src : item.getPaddedNumber()) + retinaSuffix + ".jpg";

        } else {
            return rootPath + "dm/images/" + item.getPaddedNumber() + ".jpg";
        }
    }

    /**
     * Current PG main menu
     */
    public final List<TreeItem> loadComponentEntries(String component) {
        // Builds a menu of up to three levels, and only for the "phone" component; any other name
        // gives an empty list. Level one comes from the "main" component. A group's target with
        // "/c/" removed names the component holding its children, so "/c/foo" looks up "foo". Any
        // throwable returns what was built so far.
        List<TreeItem> res = new ArrayList<TreeItem>();
        try {

            if (!component.equalsIgnoreCase("phone"))
                return res;

            ManifestComponent.Chapter[] mainChapters = getComponentChapters("main");
            if (mainChapters != null) {

                for (ManifestComponent.Chapter comp : mainChapters) {

                    String target = comp.getTarget();
                    // Targets containing index, ipic or dyk open directly, so they become leaves
                    // with no children.
                    TreeItem group = new TreeItem(comp.getTitle(), target, target.contains("index") || target.contains("ipic") || target.contains("dyk"));
                    res.add(group);
                }

            }

            for (TreeItem grp : res) {

                String components = grp.target;


                // A missing sub-component leaves the group without children.
                if (!grp.leaf && getComponentChapters(components.replaceAll("/c/", "")) != null) {
                    for (ManifestComponent.Chapter comp : getComponentChapters(components.replaceAll("/c/", ""))) {
                        // Children of mainHybrid groups link to their target and are leaves when
                        // it is an html page, ipic or dyk.
                        if (grp.target.contains("mainHybrid")) {
                            String target = comp.getTarget();
                            grp.addChild(new TreeItem(comp.getTitle(), target, target.contains(".html") || target.contains("ipic") || target.contains("dyk")));
                        } else {
                            // Chapters with a file attached become leaves linking to that file
                            grp.addChild(
                                    comp.hasFile() ?
                                            new TreeItem(comp.getTitle(), comp.getFile(), true) :
                                            new TreeItem(comp.getTitle(), comp.getTarget(), false));
                        }

                    }


                    // Third menu level
                    for (TreeItem child : grp.children) {
                        // Only non-leaf children get a third level, whose entries always link to
                        // their chapter's file.
                        if (!child.leaf) {
                            ManifestComponent.Chapter[] leaves = getComponentChapters(child.target.replaceAll("/c/", ""));
                            if (leaves != null) {
                                for (ManifestComponent.Chapter leaf : leaves) {
                                    child.addChild(new TreeItem(leaf.getTitle(), leaf.getFile(), true));
                                }
                            }
                        }
                    }
                }

            }


        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return res;


    }

    /**
     * Builds the clip sets on first request; stays null for a missing manifest.
     */
    public final MovieClipGroup[] getClipSets() {
        try {
            if (clipSets == null) {
                buildClips();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return clipSets;
    }

    /**
     * The main item is the one numbered 1337, which findItemById also fills with dots.
     */
    public final MovieItem getMainItem() {
        return findItemById("1337");
    }

    /**
     * Returns the chapters of the first component whose name matches ignoring case; null when dm
     * is missing, no name matches or an error occurs.
     */
    public final ManifestComponent.Chapter[] getComponentChapters(String component) {
        try {
            if (dm != null && dm.getComponents().length > 0) {

                for (ManifestComponent c : dm.getComponents()) {

                    if (c.getName().equalsIgnoreCase(component)) {

                        return c.getChapters();

                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getComponentChapters the name must match exactly, including case; otherwise Android's
     * untitled string is returned.
     */
    public final String getComponentTitle(String component) {
        try {
            if (dm != null && dm.getComponents().length > 0) {
                for (ManifestComponent c : dm.getComponents()) {

                    if (c.getName().equals(component)) {
                        return c.getTitle();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return GTKApp.getAppContext().getString(android.R.string.untitled);
    }

    /**
     * Video clusters
     * 0 : target
     * 1 : cluster name
     */
    public final String[][] getVideoClusters() {

        // Example: two videoClusters chapters give {{target1, title1}, {target2, title2}}.
        String[][] res;

        final ManifestComponent.Chapter[] list = getComponentChapters("videoClusters");
        // A manifest without a videoClusters component has no clusters.
        res = new String[list == null ? 0 : list.length][2];

        for (int i = 0; i < res.length; i++) {
            ManifestComponent.Chapter chapter = list[i];
            res[i][0] = chapter.getTarget();
            res[i][1] = chapter.getTitle();
        }

        return res;
    }

    /**
     * Also used as the storage subfolder name for movie files, so the fallback is used only when
     * no manifest was parsed.
     */
    public final String getManifestName() {
        if (dm != null) {
            return dm.getName();
        } else {
            return "NO-INFO";
        }
    }

    /**
     * Find any component chapter title which has the given file attached. Warning: this might happen in different components
     */
    public final String getTitleForFile(String fileValue) {
        // Returns the title of the first titled component, in manifest order, that has a chapter
        // with this file, matched ignoring case.
        try {
            if (dm != null && dm.getComponents().length > 0) {

                for (ManifestComponent c : dm.getComponents()) {

                    if (c.hasTitle() && c.getChapters().length > 0) {

                        for (ManifestComponent.Chapter ch : c.getChapters()) {

                            if (ch.hasFile() && ch.getFile().equalsIgnoreCase(fileValue)) {
                                return c.getTitle();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return GTKApp.getAppContext().getString(android.R.string.untitled);
    }

    /**
     * A chapter might be present in different child nodes of the content
     */
    public final String getChapterTitleForFile(String file) {
        // Same scan as getTitleForFile, but returns the matching chapter's own title.
        try {
            if (dm != null && dm.getComponents().length > 0) {

                for (ManifestComponent c : dm.getComponents()) {

                    if (c.hasTitle() && c.getChapters().length > 0) {

                        for (ManifestComponent.Chapter ch : c.getChapters()) {

                            if (ch.hasFile() && ch.getFile().equalsIgnoreCase(file)) {
                                return ch.getTitle();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return GTKApp.getAppContext().getString(android.R.string.untitled);
    }

    /**
     * True when the manifest lists clips but has no full movie.
     */
    public final boolean isClipOnly() {
        return dm != null && dm.hasClipList() && !dm.hasFullMovie();
    }

    public final MovieItem findItemByTarget(String target) {
        // Builds the items on first use, from the clip list or from the movie chapters; chapter
        // items have no src and match no target.
        if (items == null && dm != null) {
            loadItems();
        }

        for (MovieItem mi : items) {
            if (mi.src != null && mi.src.equals(target)) {
                return mi;
            }
        }

        return null;
    }

    /**
     * The id must be numeric; otherwise Integer.parseInt throws NumberFormatException to the
     * caller. Items are matched by number in a linear scan, and null is returned when items cannot
     * be built or none match. For id 1337, the start, title and target of every other item with a
     * target are collected first and set as that item's dots, unless none were found.
     */
    public final MovieItem findItemById(String ids) {
        int id = Integer.parseInt(ids);

        MovieItem[] items = loadItems();

        if (items != null) {


            List<RatedLabel> pool = null;

            if (id == 1337) {

                pool = new LinkedList<RatedLabel>();

                if (items != null && items.length > 0) {
                    for (MovieItem clip : items) {
                        if (clip.number != 1337) {
                            // Both a missing target and the literal text "null" are excluded.
                            if (clip.target != null && !"null".equals(clip.target)) {
                                pool.add(new RatedLabel(clip.start, clip.title, clip.target));
                            }
                        }

                    }
                }
            }

            for (MovieItem item : items) {

                if (item.number == id) {

                    if (id == 1337 && pool != null && !pool.isEmpty()) {
                        item.dots = pool;
                    }
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Collects the items behind a component's "/videos/<number>" chapters, in chapter order.
     * Example: "/videos/12" becomes findItemById("12"). The items are the same objects held in
     * items, so chaining them here overwrites their next links.
     */
    public final MovieItem[] getComponentItems(final String component) {
        ManifestComponent.Chapter[] list = getComponentChapters(component);
        ArrayList<MovieItem> _items = new ArrayList<MovieItem>();
        // A missing component has no items; chapters whose target is not under "/videos/" are
        // skipped.
        for (ManifestComponent.Chapter mc : list == null ? new ManifestComponent.Chapter[0] : list) {
            String target = mc.getTarget();
            MovieItem item = target != null && target.startsWith("/videos/") ? findItemById(target.substring(8)) : null;
            if (item != null) {
                _items.add(item);
            }
        }


        MovieItem[] componentItems = _items.toArray(new MovieItem[_items.size()]);

        // Stops one short of the end, so the last item keeps whatever next it already had.
        for (int i = 0; i < componentItems.length - 1; i++) {
            componentItems[i].next = componentItems[i + 1];
        }

        return componentItems;
    }

    /**
     * Each dot file is read from the content folder and parsed once, then served from the
     * dictionaries cache by file name.
     */
    public final IpicDictionary.Dot[] getDots(String fileName) {

        if (dictionaries == null || !dictionaries.containsKey(fileName)) {

            String s = StorageManager.getInstance().readFile(new File(rootPath, fileName));

            if (dictionaries == null) {
                dictionaries = new HashMap<String, IpicDictionary>();
            }

            final Gson gson = new Gson();
            IpicDictionary dict = gson.fromJson(s, IpicDictionary.class);
            dictionaries.put(fileName, dict);
        }

        IpicDictionary dic = dictionaries.get(fileName);

        return dic.getDots();
    }

    /**
     * rootPath already ends with a separator, so file is expected as a relative path, e.g.
     * "a/b.json" gives rootPath + "a/b.json".
     */
    public final String getContentFilePath(String file) {
        final String path = rootPath + file;
        Log.v("PGContentProvider", "getContentFilePath: " + path);
        return path;
    }

    /**
     * Caller owns the returned stream and must close it.
     */
    public final InputStream openContentFile(String file) throws FileNotFoundException {
        return new FileInputStream(new File(getContentFilePath(file)));
    }

}
