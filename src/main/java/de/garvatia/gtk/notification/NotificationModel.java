package de.garvatia.gtk.notification;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of notification.
 */
public class NotificationModel {
    /**
     *  Unique identifier of notification resource.
     */
    public String uid;
    /**
     *  Short text of notification.
     */
    public String title;
    /**
     *  Full message.
     */
    public String message;
    /**
     * Expiry timestamp in millis. Value 0 indicates expiry is not defined for the resource.
     */
    long expires;
	
	private boolean showed;

    public NotificationModel(String uid, String title, String message) {
        this.uid = uid;
        this.title = title;
        this.message = message;
        this.expires = 0;
        this.showed = false;
    }

    /**
     * Validates arbitrary JSON object, all the fields which are crucial for the {@link NotificationModel}
     * class must be defined and valid.
     *
     * @return    True if is valid representation of the {@link NotificationModel}
     */
    public static boolean isValid(JSONObject entry) throws JSONException {
        // getString throws JSONException when a field is missing, so a missing field throws rather
        // than returning false.
        return entry != null
               && !TextUtils.isEmpty(entry.getString("uid"))
               && !TextUtils.isEmpty(entry.getString("title"))
               && !TextUtils.isEmpty(entry.getString("message"));
    }

    /**
     * Checks whether the value of the 'expires' field of a JSON object lies in the future.
     *
     * @return    True if expiry is not defined or if it's value is in the future, false otherwise.
     */
    public static boolean isNotExpired(JSONObject entry) {
        // A missing field or a null entry counts as not expired, while an unreadable value counts
        // as expired.
        if (entry != null && entry.has("expires")) {
            try {
                return entry.getLong("expires") > System.currentTimeMillis();
            } catch (JSONException ignore) {
                //  Returns false
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Extracts the content of a JSON object.
     */
    public static NotificationModel fromJson(JSONObject entry) {
        NotificationModel m = null;
        try {
            if (entry != null) {
                m = new NotificationModel(entry.getString("uid"), entry.getString("title"), entry.getString("message"));
                if (entry.has("expires")) {
                    m.expires = entry.getLong("expires");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    @Override
    public String toString() {
        return "NotificationModel [uid=" + uid + ", title=" + title + ", message=" + message + ", expires=" + expires
               + ", showed="
               + showed + "]";
    }
}
