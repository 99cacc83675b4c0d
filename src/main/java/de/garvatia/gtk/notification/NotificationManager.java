/*
 * Tracks server notices across app runs through a JSON array kept under the "notifications"
 * preference. Each entry holds a notice uid, a status code stored as a string, and in some entries
 * the unique name of its package. updateFromDownloads reads a downloads response into two
 * in-memory queues, skipping uids already stored: global notices, and notices for downloaded
 * packages that have a newer version. It then posts onNotificationsReady to the main thread.
 * showNotifications turns the queued items into dialogs and empties the queues, and markShowed and
 * postponeNotification store a status and drop the uid from its queue. While downloadsPending is
 * set, the next response is stored as showed and nothing is displayed.
 */
package de.garvatia.gtk.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.notification.dialog.MandatoryNotificationDialog;
import de.garvatia.gtk.notification.dialog.NotificationDialog;
import de.garvatia.gtk.notification.dialog.OptionalNotificationDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class which takes care of resource notifications.
 * There are 2 different notification types: global ('notices') and specific ('download.notice').
 * Global notifications should not appear more than once. These are maintained in the list {@link #globalNotifications}.
 * Specific notifications should be shown once for each update of a content resource, so they are maintained in
 * a separate list {@link #specificNotifications}.
 */
public final class NotificationManager {

    /**
     * Created lazily by both getInstance and getOrCreateInstance, which behave the same.
     */
    private static NotificationManager instance;
    //  Interface to the events emitted by NotificationManager
    public NotificationListener listener;
    /**
     * Dialogs opened by the latest showNotifications call, kept so that dismissShownDialogs can
     * close them.
     */
    private Vector<NotificationDialog> dialogs;
    private PreferenceStore preferences = PreferenceStore.getInstance();
    /**
     * Read once at construction; the application context must be a GTKApp or the cast throws.
     */
    private ContentPackageManager contentManager =
        ((GTKApp)AppApplication.getAppContext()).getContentManager();
    /**
     * The synchronized wrappers guard single calls only, so methods that loop over a queue while
     * changing it iterate over a copy.
     */
    private List<NotificationModel> globalNotifications =
        Collections.synchronizedList(new ArrayList<NotificationModel>());
    private List<SpecificNotificationModel> specificNotifications =
        Collections.synchronizedList(new ArrayList<SpecificNotificationModel>());

    /**
     * When true, the next downloads response is only used to mark its notifications as showed.
     */
    public volatile boolean downloadsPending = false;

    private NotificationManager() {

    }

    public static NotificationManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new NotificationManager();
            return instance;
        }
    }

    /**
     * Used to save given notification's uid and status to the preferences.
     */
    private void saveNotificationStatus(String uid, NotificationRecord.Status status, boolean isGlobal,
        String uniqueName) {
        // Stored format: a JSON array of objects with "uid", "status" (the code as a string, e.g.
        // "1" for LATER) and an optional "uniqueName".
        String jsonString = preferences.getString("notifications", "");
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                boolean found = false;
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Only the first entry with this uid is updated. An existing uniqueName is
                    // kept when none is passed, so markShowed leaves the package name in place.
                    if (uid.equals(entry.getString("uid"))) {
                        entry.put("status", status.code + "");
                        if (!TextUtils.isEmpty(uniqueName)) {
                            entry.put("uniqueName", uniqueName);
                        }
                        found = true;
                        break;
                    }
                }
                // An updated entry is saved by writing the array back; an unknown uid is appended
                // as a new entry.
                jsonString = found ? array.toString() : addEntryToJson(uid, status, array, uniqueName);
            } else {
                JSONArray array = new JSONArray();
                jsonString = addEntryToJson(uid, status, array, uniqueName);
            }
            preferences.putString("notifications", jsonString);
            // The queue is cleared only after the preference is written, so a uid is dropped from
            // memory once its status has been stored.
            if (isGlobal) {
                removeGlobalNotification(uid);
            } else {
                removeSpecificNotification(uid);
            }
        } catch (JSONException e) {
            // If the stored string cannot be parsed, nothing is written and neither queue changes.
            e.printStackTrace();
        }
    }

    /**
     * Appends to the given array and returns the whole array as text, ready to store.
     */
    private String addEntryToJson(String uid, NotificationRecord.Status status, JSONArray array, String uniqueName)
        throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("uid", uid);
        entry.put("status", status.code + "");
        if (!TextUtils.isEmpty(uniqueName)) {
            entry.put("uniqueName", uniqueName);
        }
        array.put(entry);
        return array.toString();
    }

    /**
     * Used to parse the global notifications.
     * Only global notifications that haven't been already parsed will be added to {@link #globalNotifications}.
     */
    private void parseNotices(String jsonString, Map<String, NotificationRecord> storedNotifications) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.has("notices")) {
                return;
            }
            JSONArray notices = jsonObject.getJSONArray("notices");
            if (notices == null) {
                return;
            }
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.getJSONObject(i);
                if (!NotificationModel.isValid(notice) || !NotificationModel.isNotExpired(notice)) {
                    continue;
                }
                NotificationModel model = NotificationModel.fromJson(notice);
                //  The map is keyed by the uid of the notice, not by its unique name.
                if (!storedNotifications.containsKey(model.uid)) {
                    storedNotifications.put(model.uid, null);
                    globalNotifications.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The package entries of the response: the "downloads" of each model in its "downloads".
     */
    private static JSONArray readPackages(String jsonString) throws JSONException {
        // Flattens the nested arrays. Example:
        // {"downloads":[{"downloads":[a,b]},{"downloads":[c]}]} gives [a,b,c]; a model with no
        // inner "downloads" adds nothing.
        JSONArray packages = new JSONArray();
        JSONArray models = new JSONObject(jsonString).getJSONArray("downloads");
        for (int i = 0; i < models.length(); i++) {
            JSONArray downloads = models.getJSONObject(i).optJSONArray("downloads");
            for (int j = 0; downloads != null && j < downloads.length(); j++) {
                packages.put(downloads.get(j));
            }
        }
        return packages;
    }

    public static NotificationManager getOrCreateInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    /**
     * Marks all notifications of the given response that have not been stored yet as showed.
     */
    private synchronized void loadNotifications(String jsonString) {
        // Unlike updateFromDownloads, this path does not check expiry or download state for
        // specific notices: every new uid is queued and then marked showed.
        Map<String, NotificationRecord> storedNotifications = readStoredNotifications();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray downloads = readPackages(jsonString);
                for (int i = 0; i < downloads.length(); i++) {
                    Object object = downloads.get(i);
                    if (object instanceof JSONObject) {
                        JSONObject content = (JSONObject)object;
                        if (!content.has("notice") || !content.has("name")) {
                            continue;
                        }
                        JSONObject notice = content.getJSONObject("notice");
                        if (!NotificationModel.isValid(notice)) {
                            continue;
                        }
                        SpecificNotificationModel m =
                            SpecificNotificationModel.fromJsonWithUniqueName(notice, content.getString("name"));
                        if (!storedNotifications.containsKey(m.uid)) {
                            specificNotifications.add(m);
                            storedNotifications.put(m.uid, null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parseNotices(jsonString, storedNotifications);
        // Iterates over copies because markShowed removes each uid from the list being read.
        for (NotificationModel model : new ArrayList<NotificationModel>(globalNotifications)) {
            markShowed(model.uid, true);
        }
        for (NotificationModel model : new ArrayList<NotificationModel>(specificNotifications)) {
            markShowed(model.uid, false);
        }
        // Clears whatever is left, so no notice stays pending after this silent pass.
        globalNotifications.clear();
        specificNotifications.clear();
    }

    /**
     * Removes only the first entry with a matching uid; a uid not in the queue leaves it
     * unchanged.
     */
    private void removeSpecificNotification(String uid) {
        for (int i = 0; i < specificNotifications.size(); i++) {
            if (uid.equals(specificNotifications.get(i).uid)) {
                specificNotifications.remove(i);
                break;
            }
        }
    }

    private void removeGlobalNotification(String uid) {
        for (int i = 0; i < globalNotifications.size(); i++) {
            if (uid.equals(globalNotifications.get(i).uid)) {
                globalNotifications.remove(i);
                break;
            }
        }
    }

    /**
     * Finds the uid of a postponed notification stored for the given unique name.
     *
     * @return associated uid, or null.
     */
    private String findUidByUniqueName(String uniqueName) {
        // Returns the uid of the first stored entry for this package whose status is LATER.
        String jsonString = preferences.getString("notifications", "");
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    if (entry.has("uniqueName") && uniqueName.equals(entry.getString("uniqueName"))) {
                        if (entry.has("status")
                            && NotificationRecord.Status.LATER == NotificationRecord.Status.fromCode(
                                Integer.valueOf(entry.getString("status")))) {
                            return entry.getString("uid");
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Read uid's of the already parsed notices' and return them in a map.
     */
    private Map<String, NotificationRecord> readStoredNotifications() {
        // An entry with a non-numeric status is dropped on its own. A JSON error anywhere empties
        // the map, so every notice then looks new.
        Map<String, NotificationRecord> storedNotifications = new HashMap<String, NotificationRecord>();
        String jsonString = preferences.getString("notifications", "");
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = (JSONObject)array.get(i);
                    String uid = entry.getString("uid");
                    try {
                        Integer status = Integer.valueOf(entry.getString("status"));
                        storedNotifications.put(uid, new NotificationRecord(uid, status));
                    } catch (NumberFormatException ex) {
                        //  Ignore corrupted part of record
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                storedNotifications.clear();
            }
        }
        return storedNotifications;
    }

    /**
     * Whether there are any notifications that might be shown (doesn't necessarily means showed).
     */
    private boolean hasPendingNotifications() {
        // True while either queue holds an item that has not been shown or stored yet.
        if (globalNotifications.size() == 0 && specificNotifications.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private void logNotifications() {
        Log.d(NotificationManager.class.getSimpleName(), "Global size:" + globalNotifications.size());
        for (NotificationModel m : globalNotifications) {
            Log.d(NotificationManager.class.getSimpleName(), m.toString());
        }
        Log.d(NotificationManager.class.getSimpleName(), "Specific size:" + specificNotifications.size());
        for (NotificationModel m : specificNotifications) {
            Log.d(NotificationManager.class.getSimpleName(), m.toString());
        }
    }

    /**
     * Returns the live list, not a copy; showNotifications copies it before iterating.
     */
    private synchronized List<NotificationModel> getGlobalNotifications() {
        return globalNotifications;
    }

    private synchronized List<SpecificNotificationModel> getSpecificNotifications() {
        return specificNotifications;
    }

    private synchronized boolean hasGlobalNotifications() {
        return globalNotifications.size() > 0;
    }

    private synchronized boolean hasSpecificNotifications() {
        return specificNotifications.size() > 0;
    }

    /**
     * Show pending notifications.
     * Global first, then specific.
     */
    public synchronized void showNotifications(Context activityContext) {
        // Closes the previous call's dialogs before the vector is replaced, so no handle to an
        // open dialog is lost.
        dismissShownDialogs();
        dialogs = new Vector<NotificationDialog>();
        if (hasGlobalNotifications()) {
            // Global notices become MandatoryNotificationDialog instances and are shown before any
            // specific ones. Removing an item here only empties the in-memory queue; its status is
            // stored later through markShowed or postponeNotification.
            Iterator<NotificationModel> iterator = new ArrayList<NotificationModel>(getGlobalNotifications()).iterator();
            while (iterator.hasNext()) {
                NotificationModel model = iterator.next();
                MandatoryNotificationDialog dialog = new MandatoryNotificationDialog(activityContext, model);
                dialogs.add(dialog);
                dialog.show();
                removeGlobalNotification(model.uid);
            }
        }
        if (hasSpecificNotifications()) {
            Iterator<SpecificNotificationModel> iterator =
                new ArrayList<SpecificNotificationModel>(getSpecificNotifications()).iterator();
            while (iterator.hasNext()) {
                SpecificNotificationModel model = iterator.next();
                OptionalNotificationDialog dialog = new OptionalNotificationDialog(activityContext, model);
                dialogs.add(dialog);
                dialog.show();
                removeSpecificNotification(model.uid);
            }
        }
    }

    /**
     * Reads the notifications to show from the downloads response.
     * While {@link #downloadsPending} is set, the notifications of the response are only marked as showed.
     */
    public synchronized void updateFromDownloads(String jsonString) {
        // Silent pass: every new notice in this response is stored as showed, the flag is reset
        // and the listener is not called.
        if (downloadsPending) {
            loadNotifications(jsonString);
            downloadsPending = false;
            return;
        }
        // A response is ignored while queued notices are still unshown, so a later response cannot
        // replace them.
        if (TextUtils.isEmpty(jsonString) || hasPendingNotifications()) {
            return;
        }

        globalNotifications.clear();
        specificNotifications.clear();
        Map<String, NotificationRecord> storedNotifications = readStoredNotifications();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray downloads = readPackages(jsonString);
                for (int i = 0; i < downloads.length(); i++) {
                    Object object = downloads.get(i);
                    if (object instanceof JSONObject) {
                        JSONObject content = (JSONObject)object;
                        //  Only the content packages with 'notice' and 'name' fields should be considered.
                        if (!content.has("notice") || !content.has("name")) {
                            continue;
                        }
                        JSONObject notice = content.getJSONObject("notice");
                        if (!NotificationModel.isValid(notice) || !NotificationModel.isNotExpired(notice)) {
                            continue;
                        }
                        String uniqueName = content.getString("name");
                        // A package entry without "version" counts as version 1.
                        int version = content.has("version") ? content.getInt("version") : 1;

                        SpecificNotificationModel m =
                            SpecificNotificationModel.fromJsonWithUniqueName(notice, uniqueName);
                        //  Skip notifications that have already been parsed.
                        if (storedNotifications.containsKey(m.uid)) {
                            continue;
                        }
                        // The uid is recorded for this pass even when the notice is not queued, so
                        // parseNotices skips a global notice with the same uid.
                        storedNotifications.put(m.uid, null);

                        // A package with no local copy or no state leaves its notice neither
                        // queued nor stored, so it is looked at again in the next response.
                        DownloadPackage.DownloadState downloadState = null;
                        DownloadPackage dPackage = contentManager.getPackageByName(uniqueName);
                        if (dPackage != null) {
                            downloadState = dPackage.getState();
                        }
                        if (downloadState != null) {
                            switch (downloadState) {
                            case PGDownloadStateCompleted:
                                //  Only shown when the offered version is newer than the downloaded one.
                                boolean outdatedResource = !TextUtils.isEmpty(uniqueName)
                                    && version > contentManager.getPackageByName(uniqueName).version;
                                if (outdatedResource) {
                                    if (m != null && !TextUtils.isEmpty(m.uniqueName)) {
                                        //  A postponed notice stored for the same package is marked as showed.
                                        String uid = findUidByUniqueName(m.uniqueName);
                                        if (!TextUtils.isEmpty(uid)) {
                                            markShowed(uid, false);
                                        }
                                    }
                                }
                                if (outdatedResource) {
                                    specificNotifications.add(m);
                                }
                                break;
                            case PGDownloadStateInProgressContent:
                            case PGDownloadStateUnziping:
                            case PGDownloadStateInProgressMovie:
                                //  Notices of packages being downloaded are marked as showed.
                                markShowed(m.uid, false);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Global notices are read after the specific ones and share the same seen map.
        parseNotices(jsonString, storedNotifications);
        logNotifications();
        // Fired only when something was queued, so an empty response does not notify. The
        // listener shows dialogs, so it is called on the main thread.
        if (listener != null && hasPendingNotifications()) {
            // A Handler on the main Looper runs the callback on the UI thread, whatever thread
            // called this method.
            new Handler(Looper.getMainLooper()).post(listener::onNotificationsReady);
        }
    }

    /**
     * Stores the 'later' status of the notification together with the unique name of its package.
     */
    public synchronized void postponeNotification(String uid, String uniqueName) {
        // Stored with its package name so that findUidByUniqueName and getLaterUniqueNames can
        // find it later.
        saveNotificationStatus(uid, NotificationRecord.Status.LATER, false, uniqueName);
    }

    /**
     * Marks the notification as showed.
     */
    public synchronized void markShowed(String uid, boolean isGlobal) {
        // Global and specific notices are stored in the same array; isGlobal only chooses which
        // queue loses the uid.
        saveNotificationStatus(uid, NotificationRecord.Status.SHOWED, isGlobal, null);
    }

    /**
     * Closes open notification pop-ups.
     */
    public void dismissShownDialogs() {
        // The vector is kept after the dialogs are closed; showNotifications replaces it.
        if (dialogs != null && dialogs.size() > 0) {
            for (NotificationDialog d : dialogs) {
                if (d.dialog != null) {
                    d.dialog.dismiss();
                }
            }
        }
    }

    /**
     * Returns each package name with a LATER entry once, in stored order.
     */
    public List<String> getLaterUniqueNames() {
        List<String> uniqueNames = new ArrayList<String>();
        String jsonString = preferences.getString("notifications", "");
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    boolean isValid = entry.has("uniqueName") && entry.has("status")
                            && NotificationRecord.Status.LATER
                            == NotificationRecord.Status.fromCode(Integer.valueOf(entry.getString("status")));
                    if (isValid && !uniqueNames.contains(entry.getString("uniqueName"))) {
                        uniqueNames.add(entry.getString("uniqueName"));
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return uniqueNames;
    }
}
