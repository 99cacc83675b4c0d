package de.garvatia.gtk.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.util.StorageManager;

/**
 *
 * Memory cache for the car model thumbnails, backed by an LruCache.
 * The thumbnails of all models are loaded in the background on creation.
 *
 */
public final class BitmapCache extends LruCache
{

    private Context context;
    static String TAG = "BitmapsLruCache";
    private static BitmapCache instance;

    /**
     * Starts a background thread that fills the cache with the black and grey thumbnail of every
     * model, so the first lookups may return null until it has run.
     */
    private BitmapCache(int maxSize, Context _context)
    {
        super(maxSize);
        this.context = _context;



        Thread t = new Thread("BitMapsInitAssets")
        {
            @Override
            public void run()
            {
                String[] models = BitmapCache.this.context.getResources().getStringArray(R.array.porsche_models);
                String prefix_black = "movie_thumb_car_pad_";
                String prefix_grey  = "movie_thumb_grey_car_pad_";

                for (String model : models)
                {
                    int draw_id;
                    String name = prefix_black+model;
                    String img_name_grey = prefix_grey + model;

                    // getIdentifier returns 0 when no drawable has that name; the decode result is
                    // then passed to addBitmap as it is.
                    draw_id = BitmapCache.this.context.getResources().getIdentifier(name, "drawable", BitmapCache.this.context.getPackageName());
                    Bitmap blackBitmap = StorageManager.getInstance().decodeResource(draw_id, 1);
                    draw_id = BitmapCache.this.context.getResources().getIdentifier(img_name_grey, "drawable", BitmapCache.this.context.getPackageName());
                     Bitmap greyBitmap = StorageManager.getInstance().decodeResource(draw_id, 1);
                    BitmapCache.this.addBitmap(name, blackBitmap);
                    BitmapCache.this.addBitmap(img_name_grey, greyBitmap);
                }
            }
        };

        t.start();

    }

    public static BitmapCache getInstance()
    {
        // Not synchronized: two threads calling first at once can each build an instance, each
        // starting its own loader thread.
        if (instance == null)
            instance = new BitmapCache(computeCacheSize(), AppApplication.getAppContext());
        return instance;
    }
    /**
     * The context is used only if this call creates the instance; later calls ignore it.
     */
    public static BitmapCache getInstance(Context _context)
    {
        if (instance == null)
            instance = new BitmapCache(computeCacheSize(), _context);
        return instance;
    }



    /**
     * getMemoryClass is in MB, so 1024 * memClass / 8 gives the limit in KB, matching sizeOf. For
     * example 64 MB gives 8192 KB, i.e. an eighth of the memory class.
     */
    private static int computeCacheSize()

    {
        // Cache size in KB: an eighth of the memory class of the app.
        Context ctx = GTKApp.getAppContext();
        final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        Log.d(TAG, "memClass MB: " + memClass / 8);
        return 1024 * memClass / 8;
    }




    public Bitmap getBitmap(String key)
    {
        return (Bitmap) this.get(key);
    }

    /**
     * Keeps the first bitmap stored under a key; a later add with the same key is ignored while
     * the entry is still cached.
     */
    public void addBitmap(String key, Bitmap value)
    {
        if (getBitmap(key) == null)
        {
            this.put(key, value);
        }
    }


    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
    {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    /**
     * Here we compute the size of the item in kilobytes, at least 1
     */
    @Override
    protected int sizeOf(Object key, Object value)
    {

        Bitmap bitmap = (Bitmap)value;
        int siz = (bitmap.getByteCount() / 1024);
        Log.d(TAG, "sizeOf: "+siz);
        // A bitmap under 1 KB would weigh 0 and never count against the limit, so it is charged as
        // 1.
        return siz==0?1:siz;

    }


}// end class
