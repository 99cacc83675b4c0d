package de.garvatia.gtk.notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of the specific notification.
 */
public final class SpecificNotificationModel extends NotificationModel {

    //  Name of the content package, which notice should be shown for.
    public String uniqueName;

    /**
     * Private so instances are only built through fromJsonWithUniqueName, which sets the package
     * name.
     */
    private SpecificNotificationModel(String uid, String title, String message) {
        super(uid, title, message);
    }

    /**
     * Given the JSON entry of 'notice' field, and the name of content package to which the notice belongs to,
     * extracts the model representing specific notice.
     */
    public static SpecificNotificationModel fromJsonWithUniqueName(JSONObject notice, String uniqueName) {
        SpecificNotificationModel m = null;
        try {
            if (notice != null) {
                m = new SpecificNotificationModel(notice.getString("uid"), notice.getString("title"),
                    notice.getString("message"));
                m.uniqueName = uniqueName;
                if (notice.has("expires")) {
                    m.expires = notice.getLong("expires");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }

    @Override
    public final String toString() {
        return super.toString() + " NotificationSpecificModel [uniqueName=" + uniqueName + "]";
    }
}
