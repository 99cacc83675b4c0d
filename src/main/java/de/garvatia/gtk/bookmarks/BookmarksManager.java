/*
 * Keeps bookmarks per content package in one private preference store, as a JSON object string
 * under the package key that maps each file path to an object with title, scrollY and
 * originalTitle. Every method reloads and reparses that string, and each write stores the whole
 * object again. A single shared instance comes from getInstance, and its public callback field
 * holds the ActionCallback registered by the bookmarks view.
 */
package de.garvatia.gtk.bookmarks;

import android.content.Context;
import android.util.Log;

import de.garvatia.AppApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookmarksManager extends PreferenceStore
{
    private static BookmarksManager instance;
    
    public ActionCallback callback;  
    
    private BookmarksManager(Context context,
                          String preferenceName)
    {
        super(context, preferenceName);
    }
    
    /**
     * Both getInstance methods return the first instance created; a context passed once an
     * instance exists is ignored.
     */
    public static BookmarksManager getInstance()
    {
        if(instance != null) return instance;
        
        instance = new BookmarksManager(AppApplication.getAppContext(), "porsche_bookmarks");
        return instance;
    }
    
    public static BookmarksManager getInstance(Context context)
    {
        if(instance == null) instance = new BookmarksManager(context, "porsche_bookmarks");
        
        return instance;
    }
           
    /**
     * Only the stored title changes; a package with nothing stored or a path not present is left
     * as is, and JSON errors are only logged.
     */
    public final void updateTitle(String uniquePackageName, BookmarkModel model)
    {
        try
        {
            final String jsonBookmarks = loadString(uniquePackageName, "");
            if(!"".equals(jsonBookmarks))
            {
                final JSONObject o = new JSONObject(jsonBookmarks);
                if(o.has(model.path))
                {
                    JSONObject json = (JSONObject) o.get(model.path);
                    json.put("title", model.title);
                    saveString(uniquePackageName, o.toString());
                }
            }
        }
        catch(JSONException e)
        {
            Log.w("BookmarksManager", "Error updating Title bookmarks with params:" + uniquePackageName + " model:" + model.toString()
                    + " title:" + model.title);
        }
    }
    
    /**
     * An empty path, an empty store or an absent path changes nothing; JSON errors are logged, not
     * thrown.
     */
    public final void removeBookmark(String uniquePackageName, String path)
    {
        try
        {
            final String jsonBookmarks = loadString(uniquePackageName, "");
            if(!"".equals(jsonBookmarks) && !"".equals(path))
            {
                JSONObject o = new JSONObject(jsonBookmarks);
                if(o.has(path))
                {
                    o.remove(path);
                    saveString(uniquePackageName, o.toString());    
                }
            }
        }
        catch(JSONException e)
        {
            Log.w("BookmarksManager", "Error removing bookmark with params:" + uniquePackageName + "-" + path + " error:" + e.getMessage());
        }
    }

    /**
     * True only when the stored object parses and has at least one path; unparseable data counts
     * as none.
     */
    public final boolean hasBookmarks(String uniquePackageName)
    {
        final String jsonBookmarks = loadString(uniquePackageName, "");
        if(!"".equals(jsonBookmarks))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(jsonBookmarks);
                return jsonObject.length() > 0;
            }
            catch(JSONException e)
            {
                Log.w("BookmarksManager", "Error accessing to bookmarks with params:" + uniquePackageName + " error:" + e.getMessage());
            }
        }
        return false;
    }
    
    /**
     * Always returns a new list, empty when nothing is stored. Each entry needs title, scrollY and
     * originalTitle; a missing field ends the loop with a logged JSONException, and the entries
     * read before it are returned unsorted.
     */
    public final List<BookmarkModel> getBookmarks(String uniquePackageName)
    {
        List<BookmarkModel> bookmarks = new ArrayList<BookmarkModel>();
        try
        {
            final String jsonBookmarks = loadString(uniquePackageName, "");
            if(!"".equals(jsonBookmarks))
            {
                JSONObject bookmarksElements = new JSONObject(jsonBookmarks);
                final Iterator<String> keys = bookmarksElements.keys();
                
                while(keys.hasNext())
                {
                    String path = keys.next();
                    JSONObject element = (JSONObject)bookmarksElements.get(path);
                    BookmarkModel model = new BookmarkModel(path, element.getString("title"),element.getInt("scrollY"));
                    model.originalTitle = element.getString("originalTitle");
                    
                    bookmarks.add(model);
                }
            }
            if(!bookmarks.isEmpty())
            {
                // Sorted by String.compareTo on the title, so uppercase titles come before
                // lowercase ones, e.g. "Zebra" before "apple".
                Collections.sort(bookmarks, new Comparator<Object>() 
                {
                    @Override
                    public int compare(Object object1, Object object2) 
                    {
                        BookmarkModel model1 = (BookmarkModel) object1;
                        BookmarkModel model2 = (BookmarkModel) object2;
                        return model1.title.compareTo(model2.title);
                    }
                });
            }
        }
        catch(JSONException e)
        {
            Log.w("BookmarksManager", "Error getting all bookmarks with params:" + uniquePackageName + " error:" + e.getMessage());
        }
        return bookmarks;
        
    }
    
    /**
     * An empty path or an empty store reports no bookmark without parsing anything.
     */
    public final boolean hasBookmark(String uniquePackageName, String filePath)
    {
        try
        {
            final String jsonBookmarks = loadString(uniquePackageName, "");
            if(!"".equals(jsonBookmarks) && !"".equals(filePath))
            {
                JSONObject o = new JSONObject(jsonBookmarks);
                return o.has(filePath);
            }
            
            return false;
        }
        catch(JSONException e)
        {
            Log.w("BookmarksManager", "Error getting bookmark with params:" + uniquePackageName + "-" + filePath + " error:" + e.getMessage());
        }
        return false;
    }
}
