/*
 * Opens the usage-tracking SQLite database pg_db.sqlite at schema version 1 and creates its utrack
 * table on first open. A lazily created single instance captures device and app details at
 * construction: instance ID, device, OS release, default language, version code and package name.
 * The static helpers work on a database the caller passes in to count, read or delete utrack rows,
 * and do not touch the instance.
 */
package de.garvatia.gtk.logging;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import de.garvatia.AppApplication;

import java.util.Locale;

public final class UsageTrackDbHelper extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call using that call's context; contexts passed to later
     * calls are ignored.
     */
    private static UsageTrackDbHelper instance;

    private final int version;

    String instanceId;
    String device;
    String osVersion;
    String language;
    int appVersion;
    String appName;

    private UsageTrackDbHelper(Context context) {
        super(context, "pg_db.sqlite", null, 1);
        this.version = 1;
        try {
            InstanceID instanceID;
            instanceID = InstanceID.getInstance(context);
            this.instanceId = instanceID.getId();
        } catch (Throwable e) {
            // When the instance ID cannot be obtained, a placeholder built from the current time
            // in milliseconds keeps the field non-null.
            this.instanceId = "UNKNOWN-" + System.currentTimeMillis();
            Log.d("LOGGING_DB_HELPER", "FATAL-Error on InstanceID.getInstance(...)", e);
        }
        this.device = Build.DEVICE;
        this.osVersion = Build.VERSION.RELEASE;
        this.language = Locale.getDefault().getLanguage();
        this.appVersion = AppApplication.getVersionCode();
        this.appName = context.getPackageName();
    }

    public static int countEntries(SQLiteDatabase db) {
        // Returns 0 if the query yields no row; the cursor is closed before returning.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM utrack", null);
        int res = 0;
        if (cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    public static Cursor selectEntries(SQLiteDatabase db, int limit) {
        // Returns an open cursor over at most limit rows; the caller must close it.
        String statement = "SELECT * FROM utrack LIMIT " + limit;
        return db.rawQuery(statement, null);
    }

    public static UsageTrackDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UsageTrackDbHelper(context);
        }
        return instance;
    }

    public static int deleteAll(SQLiteDatabase db) {
        // A null where clause deletes every row and returns the number removed.
        int deleteCount = db.delete("utrack", null, null);
        Log.d("LOGGING_DB_HELPER", deleteCount + " entries deleted from table utrack");
        return deleteCount;
    }

    public static int deleteLimited(SQLiteDatabase db, int limit) {
        // The subquery picks up to limit ids with no ORDER BY, so SQLite decides which rows are
        // deleted.
        int deleteCount = db.delete("utrack", "id IN (SELECT id FROM utrack LIMIT " + limit + ")", null);
        Log.d("LOGGING_DB_HELPER", deleteCount + " entries deleted from table utrack");
        return deleteCount;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String query = "CREATE TABLE utrack(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, deviceId TEXT, deviceType TEXT, operatingSystem TEXT, appName TEXT, appVersion TEXT, eventType INTEGER, actionType INTEGER, area INTEGER, docType INTEGER, data TEXT, timestamp TEXT, version INTEGER)";
            Log.d("LOGGING_DB_HELPER", "Creating table with: " + query);
            db.execSQL(query);
        } catch (SQLException e) {
            Log.e("LOGGING_DB_HELPER", "Creation on table failed");
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
