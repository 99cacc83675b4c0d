/*
 * Records usage events in a local SQLite table and sends them in batches as JSON to serverUrl.
 * logEvent inserts a row on a background task and then calls upload, which through uploadPending
 * builds a payload with buildPayload and hands it to UploadTask for the HTTP POST; rows are
 * deleted only after a 2xx response. All database work happens while holding the dbHelper monitor
 * and between openDatabase and closeDatabase, which share the database field and a counter.
 * Storing needs the sharing-check preference, and sending needs it plus a WiFi connection.
 */
package de.garvatia.gtk.logging;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;

import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogger {

	private static EventLogger instance;

	/**
	 * Handle from the most recent openDatabase call; buildPayload, UploadTask and the insert in
	 * logEvent use it while holding the dbHelper monitor.
	 */
	SQLiteDatabase database;

	// defines the maximum of entries send in one transfer
	private final int maxBatchSize = 1000;

	// defines minimum entries to be send to the server
	private final int minBatchSize = 50;

	/**
	 * Supplies the database and the device fields written into each row; its monitor is the lock
	 * around every database step.
	 */
	UsageTrackDbHelper dbHelper;

	// if enabled: Flush all data from the database to the server in UploadTask.
	boolean flushAll = false;

	/**
	 * While empty, UploadTask sends and deletes nothing, so a caller must set it before uploads
	 * take effect.
	 */
	public String serverUrl = "";

	/**
	 * Counts openDatabase calls not yet matched by closeDatabase.
	 */
	private int openCount = 0;
	/**
	 * logEvent re-reads the sharing preference whenever this value is more than 60000 ms before
	 * the current time.
	 */
	private long lastCheck = -1;
	/**
	 * Read once when the instance is built, then refreshed in logEvent; false when the preference
	 * is not set.
	 */
	private boolean sharingEnabled = PreferenceStore.getInstance().getBoolean("sharing-check", false);

    private EventLogger(Context context) {
        dbHelper = UsageTrackDbHelper.getInstance(context);
    }

    /**
     * Creates the single instance on first use from the application context, then returns the same
     * one.
     */
    public static EventLogger getInstance() {

        if (instance == null) {
            instance = new EventLogger(AppApplication.getAppContext());
        }

        return instance;
    }

    /**
     * Returns the value of the given SQL literal, which may be NULL or a single quoted string
     */
    private static String literalValue(String data) {
        // A null argument, or the word null in any case with surrounding spaces, yields SQL NULL.
        if (data == null || data.trim().equalsIgnoreCase("null"))
            return null;
        String value = data.trim();
        // Outer single quotes are removed and doubled quotes undone, e.g. 'it''s' with spaces
        // around becomes it's; any other input is returned untrimmed.
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
            return value.substring(1, value.length() - 1).replace("''", "'");
        return data;
    }

    /**
     * Removes at most one leading and one trailing copy of surroundingString, e.g. "a:b" with its
     * quotes gives a:b; a null data throws inside the try and null comes back.
     */
    private static String stripEnclosing(String data, String surroundingString) {
        try {
            if (data.startsWith(surroundingString))
                data = data.substring(surroundingString.length(), data.length());
            if (data.endsWith(surroundingString))
                data = data.substring(0, data.length() - surroundingString.length());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return data;
    }

	/**
	 * Returns a well formed JSON representation of up to limit database entries
	 * @return JSONObject with the device data and all selected events
	 */
	private JSONObject buildPayload(int limit) {
        try {
            Cursor dbCursor = UsageTrackDbHelper.selectEntries(database, limit);

            // With no rows moveToFirst fails and the method returns null.
            if (dbCursor.moveToFirst()) {

                try {
                    JSONObject logging = new JSONObject(); //overall result object
                    // Device and app fields come from the first row only and are sent once per
                    // batch. These indices match the INSERT column order in logEvent shifted by
                    // one, deviceId at 1 up to version at 12, so both sides must change together.
                    logging.put("deviceId", dbCursor.getString(1));
                    logging.put("deviceType", dbCursor.getString(2));
                    logging.put("operatingSystem", dbCursor.getString(3));
                    logging.put("appName", dbCursor.getString(4));
                    logging.put("appVersion", dbCursor.getString(5));

                    JSONArray events = new JSONArray();
                    do { // put db content into json arrays
                        JSONObject event = new JSONObject();
                        event.put("name", dbCursor.getInt(6));
                        event.put("version", dbCursor.getInt(12));
                        event.put("timestamp", dbCursor.getLong(11));

                        String dataString = null;
                        JSONObject jsonData = new JSONObject();
                        String[] item = null;
                        try {
                            // The data text is parsed by position: after outer double quotes are
                            // stripped, the character before the first colon and the one after it
                            // are dropped as quotes.
                            dataString = dbCursor.getString(10);
                            if (dataString != null) {
                                try {
                                    dataString = stripEnclosing(dataString, "\"");
                                    int pointPos = dataString.indexOf(":");
                                    if (pointPos >= 0) {
                                        // Any semicolon selects the list form, e.g. "ids":"a;b;c"
                                        // gives key ids with the array a, b, c, even if the
                                        // semicolon sits inside a pair value.
                                        if (dataString.contains(";")) {
                                            String key = dataString.substring(0, pointPos - 1);
                                            String value = dataString.substring(pointPos + 2, dataString.length());
                                            item = value.split(Pattern.quote(";"));
                                            JSONArray array = new JSONArray();
                                            for (int i = 0; i < item.length; i++)
                                                array.put(item[i]);
                                            jsonData.put(key, array);
                                        } else {
                                            // Otherwise the text is split into pairs on the
                                            // quote-comma-quote separator, e.g.
                                            // "k1":"v1","k2":"v2" gives k1=v1 and k2=v2.
                                            item = dataString.split(Pattern.quote("\",\""));
                                            for (int i = 0; i < item.length; i++) {
                                                pointPos = item[i].indexOf(":");
                                                // A piece with no colon, or ending in one, stores
                                                // the whole string under invalidDataString instead
                                                // of adding a key.
                                                if (pointPos >= 0 && pointPos < item[i].length() - 1) {
                                                    String key = item[i].substring(0, pointPos - 1);
                                                    jsonData.put(key, item[i].substring(pointPos + 2, item[i].length()));
                                                } else {
                                                    jsonData.put("invalidDataString", dataString);
                                                }
                                            }
                                        }
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    // A colon at position 0 makes substring start at -1 and lands
                                    // here, keeping the raw string.
                                    if (dataString != null)
                                        jsonData.put("invalidDataString", dataString);
                                    else
                                        jsonData.put("invalidDataString", "NULL");
                                } catch (Exception e) {
                                    jsonData.put("invalidDataString", dataString);
                                    jsonData.put("exception", e.getMessage());
                                }
                            }
                        } finally {
                            // Runs even when reading or parsing failed, so every row yields an
                            // event with actionType, area and docType.
                            jsonData.put("actionType", dbCursor.getInt(7));
                            jsonData.put("area", dbCursor.getInt(8));
                            jsonData.put("docType", dbCursor.getInt(9));
                            event.put("data", jsonData);
                            events.put(event);
                        }

                    } while (dbCursor.moveToNext());

                    logging.put("events", events);

                    Log.v("JSONObject", "JSONObject generated...");

                    return logging;

                } catch (JSONException e) {
                    Log.e("JSONException", "Failed to put JSON Value");
                    e.printStackTrace();
                } finally {
                    dbCursor.close();
                }
			}
        } catch (Throwable e) {
            e.printStackTrace();
        }
		return null;
	}

	/**
	 * Sends one payload built by uploadPending; a failed or refused request leaves the rows for
	 * the next attempt.
	 */
	private final class UploadTask extends AsyncTask<JSONObject, Void, Void> {
		@Override
		protected Void doInBackground(JSONObject... data) {
            try {
                if (!serverUrl.equals("")) {
                    // Takes the same lock as uploadPending, so on its own thread it waits until
                    // that call has released it.
                    synchronized (dbHelper) {
                        openDatabase();
                        HttpPost httpPost = new HttpPost(serverUrl);
                        StringEntity entity = new StringEntity(data[0].toString(), "UTF-8");
                        httpPost.setEntity(entity);
                        httpPost.addHeader("Content-Type", "application/json");
                        // The count is taken after the payload was built, so it may include rows
                        // inserted between those steps; only a flush deletes those unsent.
                        int numberOfEntries = UsageTrackDbHelper.countEntries(database);

                        // flushAll is read when the task runs, as last set by uploadPending; a
                        // flush sends even below minBatchSize.
                        if (numberOfEntries >= minBatchSize || flushAll) {
                            Log.i("LOGGING_DATA_SOURCE", "Sending " + (numberOfEntries < maxBatchSize ? numberOfEntries : maxBatchSize) + " to server");
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpResponse response = httpClient.execute(httpPost);
                            Log.i("LOGGING_DATA_SOURCE", "JSON String has been send to the server. Respond: " + response.getStatusLine().getReasonPhrase() + " (Code: " + response.getStatusLine().getStatusCode() + ")");
                            if (response.getStatusLine().getStatusCode() >= 300 || response.getStatusLine().getStatusCode() <= 199) {
                                // request seems to have failed, entries stay in the database
                            } else {
                                Log.i("LOGGING_DATA_SOURCE", "Sending " + numberOfEntries + " to server");
                                // A flush removes every row; a normal batch removes as many rows
                                // as the events it carried, e.g. 1000 of 1200, leaving 200.
                                if (flushAll) {
                                    UsageTrackDbHelper.deleteAll(database);
                                } else {
                                    // Deletes as many rows as were sent, so this assumes
                                    // deleteLimited removes the same rows selectEntries sent.
                                    UsageTrackDbHelper.deleteLimited(database, data[0].getJSONArray("events").length());
                                }
                            }
                        }

                        closeDatabase();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
			return null;
		}
	}

    /**
     * Stores one event on a background task when sharing is on, then tries an upload from that
     * task.
     */
    public final void logEvent(int event, TrackingConstants.TrackingAction action, int tracking, int label, String data) {
        try {
            // Taken on the calling thread, so the stored time is when logEvent was called, not
            // when the task ran.
            final long timestamp = System.currentTimeMillis();

            if (lastCheck < (timestamp - 60000))
                sharingEnabled = PreferenceStore.getInstance().getBoolean("sharing-check", false);

            if (sharingEnabled)
                new AsyncTask<Void, Void, Void>() {
                    private Void insert() {
                        try {
                            synchronized (dbHelper) {
                                // Make sure database access is synchronized
                                EventLogger.this.openDatabase();
                                // stored values are zero based, 0 selects the default value
                                int docType = (label == 0 ? TrackingConstants.DocType.DEFAULT : label) - 1;
                                // The same shift as docType: event 3 is stored as 2, and 0 is
                                // first replaced by EventType.DEFAULT.
                                int eventType = (event == 0 ? TrackingConstants.EventType.DEFAULT : event) - 1;
                                // A null action is stored as the ordinal of None, so reordering
                                // the enum changes the stored values.
                                int actionType = (action == null ? TrackingConstants.TrackingAction.None : action).ordinal();
                                int area = (tracking == 0 ? TrackingConstants.Area.DEFAULT : tracking) - 1;
                                // version is fixed at 1 in the statement; the other values are
                                // bound in column list order.
                                String sql = "INSERT INTO utrack (deviceId, deviceType, operatingSystem, appName, appVersion, eventType, actionType, area, docType, data, timestamp, version)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)";
                                // data goes through literalValue, so a quoted 'x' is stored as x
                                // and the text NULL as SQL NULL.
                                Object[] values = new Object[] { dbHelper.instanceId, dbHelper.device, dbHelper.osVersion, dbHelper.appName, dbHelper.appVersion,
                                        eventType, actionType, area, docType, literalValue(data), timestamp };
                                try {
                                    database.execSQL(sql, values);
                                    Log.v("LOGGING_DB_HELPER", "Wrote Insert with values: " + sql.substring(sql.lastIndexOf("(")));
                                } catch (SQLException e) {
                                    // A failed insert is only logged; the database is still closed
                                    // and the upload still tried.
                                    Log.e("LOGGING_DB_HELPER", "Insertion failed");
                                    e.printStackTrace();
                                }
                                EventLogger.this.closeDatabase();
                            }
                            // Calls uploadPending directly on this background thread, outside the
                            // lock, with checkLimit set.
                            EventLogger.this.upload(true, true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void[] params) {
                        return insert();
                    }
                }.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With checkLimit, 1000 or more rows send 1000, 50 to 999 send all, and fewer send nothing;
     * without it every row is sent and flushAll is set, so all rows are deleted on success.
     */
    final void uploadPending(boolean checkLimit) {
        try {
            // Requires the application object to be a GTKApp; without WiFi nothing is read or
            // sent.
            GTKApp app = (GTKApp)AppApplication.getAppContext();
            if (app.isWifiConnected()) {

                synchronized (dbHelper) { // Make sure database access is synchronized
                    openDatabase();
                    int numberOfEntries = UsageTrackDbHelper.countEntries(database);
                    JSONObject builtPayload = null;
                    // if totalAmountOfEntries is bigger or equal maxBatchSize,
                    // only send the maxBatchSize amount of Data
                    if (numberOfEntries >= maxBatchSize && checkLimit) {
                        builtPayload = buildPayload(maxBatchSize);
                    } else if (!checkLimit || numberOfEntries >= minBatchSize) {
                        // E.g. 30 rows without checkLimit still build a payload of 30; with 0 rows
                        // the payload is null and the method returns.
                        builtPayload = buildPayload(numberOfEntries);
                        if (builtPayload == null)
                            return;
                    } else if (checkLimit) {
                        Log.d("LOGGING_DATA_SOURCE", "Transfer limit not reached - Writing event into local database");
                        return;
                    }
                    // Set before the task is started, because UploadTask reads it only when it
                    // runs.
                    flushAll = !checkLimit;

                    // The preference is checked again here, so turning sharing off after events
                    // were stored stops them being sent.
                    if (builtPayload != null && builtPayload.length() > 0 && PreferenceStore.getInstance().getBoolean("sharing-check", false))
                        new UploadTask().execute(builtPayload);

                    closeDatabase();
                }
            } else {
                Log.d("LOGGING_DATA_SOURCE", "Could not send entries: WiFi not connected or emulator in use");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * directly runs the check on the calling thread, otherwise a new background task runs it;
     * checkLimit false flushes every stored row.
     */
    public final void upload(final boolean checkLimit, boolean directly) {
        try {
            if (directly) {
                uploadPending(checkLimit);
            } else {
                new AsyncTask<Void, Void, Void>() {
                    private Void uploadInBackground() {
                        try {
                            uploadPending(checkLimit);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void[] params) {
                        return uploadInBackground();
                    }
                }.execute();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reassigns database on every call; the counter rises only if getWritableDatabase returned
	 * without throwing.
	 */
	final void openDatabase() {
		try {
			// create / (re-)open database object
			database = dbHelper.getWritableDatabase();

			// increase open counter
			openCount++;
		} catch (Throwable e) {
            e.printStackTrace();
		}
	}

	/**
	 * After two opens, the first close only drops the count to 1 and the second closes the helper
	 * and drops it to 0.
	 */
	final void closeDatabase() {
		try {
			if (openCount <= 1)
				dbHelper.close();

			// decrease open counter
			openCount--;
		} catch (Throwable e) {
            e.printStackTrace();
		}
	}
}
