/*
 * Base for notification alerts: it keeps the context and model and builds a non-cancelable
 * AlertDialog from the model's title and message. It registers itself as the listener for every
 * button, so subclasses choose the buttons through isMandatory and handle them in onClick.
 */
package de.garvatia.gtk.notification.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.notification.NotificationModel;

public abstract class NotificationDialog implements DialogInterface.OnClickListener {
    protected final Context context;
    protected NotificationModel model;

    public NotificationDialog(final Context context,
                              final NotificationModel model) {
        this.context = context;
        this.model = model;
    }

    public abstract boolean isMandatory();

    /**
     * Null until show() runs; each call replaces it with a newly created dialog.
     */
    public AlertDialog dialog;

    public final void show() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(model.title);
        builder.setMessage(model.message);

        // Back press and outside taps do not close it, so a button click is the way out.
        builder.setCancelable(false);
        if (isMandatory()) {
            builder.setPositiveButton(context.getResources().getString(R.string.OK),
                    NotificationDialog.this
            );
        } else {
            builder.setPositiveButton(context.getResources().getString(R.string.notifications_update),
                    NotificationDialog.this
            );
            builder.setNegativeButton(context.getResources().getString(R.string.notifications_later),
                    NotificationDialog.this
            );
        }

        dialog = builder.create();
        dialog.show();

    }

}
