/*
 * Mandatory variant of the notification dialog: isMandatory makes the base show() offer only an OK
 * button, and OK marks the model's uid through the NotificationManager singleton with true. Other
 * button values are ignored, and failures are printed.
 */
package de.garvatia.gtk.notification.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import de.garvatia.gtk.notification.NotificationManager;
import de.garvatia.gtk.notification.NotificationModel;

public final class MandatoryNotificationDialog extends NotificationDialog {
    public MandatoryNotificationDialog(final Context context,
                                       final NotificationModel model) {
        super(context, model);
    }

    @Override
    public final boolean isMandatory() {
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    Log.d("GlobalNotification", "clicked ok! model is:" + model);
                    // Passes true, whereas the optional dialog passes false for the same uid.
                    NotificationManager.getInstance().markShowed(model.uid, true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
