package de.garvatia.cui.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import de.garvatia.cui.bean.Entity;

/**
 * A class that manages the Database Helper that helps the developer to access the database
 */
class EntityDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = EntityDatabaseHelper.class.toString();

    /**
     * Creates a new DatabaseHelper which uses the provided database.
     *
     * @param context  The context in which the Database and cursor should be used
     * @param database The name of the database which should be used
     */
    public EntityDatabaseHelper(Context context, String database) {
        // Version 1; onUpgrade does nothing, so raising this number creates no new table by
        // itself.
        super(context, database, null, 1);
    }

    public static Cursor queryRecent(SQLiteDatabase db) {
        // Newest rows first, at most ten, matching the array size in EntityStore.loadRecent.
        return db.rawQuery("SELECT * FROM va_bubble_history ORDER BY va_bubble_history.id DESC LIMIT " + 10 + "", null);
    }

    public static void insertEntity(SQLiteDatabase db, Entity entity) {
        try {
            Gson gson = new Gson();
            // The class name is stored next to the JSON so loadRecent can rebuild the concrete
            // Entity subclass.
            String query = "INSERT INTO va_bubble_history (type, entity) ";

            final String jsonData = gson.toJson(entity);
            // The values are bound as arguments; this text is only used for logging
            String values = "('" + entity.getClass().getName() + "', '" + jsonData + "')";
            // Placeholders keep the JSON text, quotes included, out of the SQL string itself.
            query += " VALUES (?, ?)";

            try {
                db.execSQL(query, new Object[]{entity.getClass().getName(), jsonData});
                // Logs the text between the last opening and last closing parenthesis, which drops
                // the final closing one.
                Log.d(TAG, "Wrote Insert with values: " + values.substring(values.lastIndexOf("("), values.lastIndexOf(")")));
            } catch (Throwable e) {
                Log.e(TAG, "Insertion failed", e);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The id column gives insertion order, which queryRecent sorts on.
            String query = "CREATE TABLE va_bubble_history(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, type TEXT, entity TEXT)";

            Log.d(TAG, "Creating table with: " + query);
            db.execSQL(query);
        } catch (Throwable e) {
            Log.e(TAG, "Creation on table failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
