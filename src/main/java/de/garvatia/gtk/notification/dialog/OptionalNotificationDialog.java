/*
 * Two-button notification dialog. Update now with Wi-Fi marks the uid with false and tells the
 * manager's listener, if any, by uniqueName. Without Wi-Fi it only shows an info dialog and leaves
 * the notification unmarked. Every other button postpones by uid and uniqueName.
 */
package de.garvatia.gtk.notification.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.notification.NotificationManager;
import de.garvatia.gtk.notification.SpecificNotificationModel;

/**
 * Dialog offering update now or later, where uniqueName carries the model's uniqueName to the
 * update listener and the postpone call.
 */
public final class OptionalNotificationDialog extends NotificationDialog {

    private String uniqueName;

    public OptionalNotificationDialog(final Context context,
                                      final SpecificNotificationModel model) {
        super(context, model);
        // Copied here because the base class holds the model only as a NotificationModel.
        this.uniqueName = model.uniqueName;
    }

    @Override
    public final boolean isMandatory() {
        return false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:// 确定更新
                    Log.d("SpecificNotification", "clicked update now. model is:" + model);
                    // Casts the application context to GTKApp; if that fails, the outer catch
                    // prints the error and the click does nothing else.
                    if (((GTKApp) AppApplication.getAppContext()).isWifiConnected()) {
                        NotificationManager manager = NotificationManager.getInstance();
                        Log.d("NotificationManager", "updateNow model:" + model.toString());
                        manager.markShowed(model.uid, false);
                        // With no listener registered, the click only marks the notification.
                        if (manager.listener != null) {
                            manager.listener.onNotificationDismissed(uniqueName);
                        }
                    } else {
                        // The info dialog's OK has no listener, so it only closes.
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.noWifiConnectionTitle))
                                .setMessage(context.getResources().getString(R.string.notifications_nowifi))
                                .setCancelable(false)
                                .setPositiveButton(context.getResources().getString(R.string.OK), null)
                                .create()
                                .show();
                    }
                    break;
                // Covers the negative button and any other value.
                default: // 暂不更新
                    Log.d("SpecificNotification", "clicked later. model is:" + model);
                    NotificationManager.getInstance().postponeNotification(model.uid, uniqueName);
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
