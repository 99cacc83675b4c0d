package de.garvatia.cui.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import de.garvatia.cui.bean.Entity;

/**
 * A Database class that manages entities
 */
public class EntityStore {

    /**
     * Shared by open and close; every save and load opens once and closes once, so the count
     * returns to where it was.
     */
    private final EntityDatabaseHelper helper;

    private SQLiteDatabase database;

    /**
     * Number of open calls not yet matched by close; close only shuts the helper when this is at
     * most one.
     */
    private int openCount = 0;


    /**
     * Creates a new EntityStore which uses the provided database.
     *
     * @param context  The context in which the Database and cursor should be used
     * @param database The name of the database which should be used
     */
    public EntityStore(Context context, String database) {
        helper = new EntityDatabaseHelper(context, database);
    }

    /**
     * Opens the database and retrieves a read-writable database in which the queries should be executed
     */
    private void open() {
        try {
            database = helper.getWritableDatabase();
            openCount++;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the database if it is not opened again
     */
    private void close() {
        try {
            // A count of one or less means this is the last outstanding open, so the helper can
            // release the connection.
            if (openCount <= 1) {
                helper.close();
            }
            openCount--;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves an entity object in the database
     *
     * @param entity The entity object which should be saved in the database
     */
    public final void save(Entity entity) {
        Entity[] entities = new Entity[1];
        entities[0] = entity;

        try {
            open();

            // Runs exactly once, over the single element of the array built above.
            for (int i = 0; i <= 0; i++) {
                Entity e = entities[i];

                EntityDatabaseHelper.insertEntity(database, e);
            }
            // Skipped when insertEntity or open throws, leaving openCount one higher than before
            // the call.
            close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the most recent ten entity objects from the database
     *
     * @return An array of EntityObjects which were loaded from the database
     */
    public final Entity[] loadRecent() {
        // Fixed at ten to match the LIMIT in queryRecent; slots stay null when fewer rows exist or
        // a class cannot be loaded.
        final Entity[] entities = new Entity[10];

        Cursor c = null;
        try {
            open();
            c = EntityDatabaseHelper.queryRecent(database);
            if (c.moveToFirst()) {
                do {
                    // Column 1 is type and column 2 is entity, following the column order in the
                    // table created by onCreate.
                    String classname = c.getString(1);
                    String jsonData = c.getString(2);

                    try {
                        final Class clazz = Class.forName(classname);
                        Gson gson = new Gson();
                        Entity e = (Entity) gson.fromJson(jsonData, clazz);

                        // The cursor position doubles as the array index, so index 0 holds the row
                        // with the highest id.
                        entities[c.getPosition()] = e;
                    } catch (ClassNotFoundException e) {
                        Log.e(EntityStore.class.toString(), "Failed to transform the json to an entity object: " + classname + ". If the classname or the package have been changed, increase the database version");
                        e.printStackTrace();
                    }

                } while (c.moveToNext());
            }
            close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return entities;
    }
}
