/*
 * Receives download-status broadcasts for one connect service and updates the row and list when
 * the download ends. ItemClickListener registers it for the service's own "DOWNLOAD_INFO_" action
 * and passes itself in, so the receiver reaches the service, view holder and adapter through that
 * listener. Only broadcasts whose dlType is the ConnectServicePackage download type are handled.
 * "connectReady" marks the service finished and "connectFail" resets it; both redraw the row,
 * refresh the adapter, unregister this receiver and log a success or error event, while "progress"
 * does nothing.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.util.CollectionUtils;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

final class DownloadReceiver extends BroadcastReceiver {
    /**
     * Supplies the service, holder and adapter that the broadcast results are applied to.
     */
    final ItemClickListener listener;

    DownloadReceiver(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // A missing dlType extra makes equals throw. The outer catch prints it and the
            // broadcast is dropped.
            if (intent.getStringExtra("dlType").equals(DownloadHelper.DownloadType.ConnectServicePackage.toString())) {

                // A missing infoType also throws and is caught. Any unlisted value does nothing
                // and leaves the receiver registered.
                switch (intent.getStringExtra("infoType")) {
                    case "progress":
                        break;
                    case "connectReady":
                        try {
                            this.listener.service.setDownloadFinished();
                            ConnectServiceAdapter.bindDownloadState(this.listener.vh, this.listener.service);
                            // The list is replaced from its array form, and every item is reported
                            // changed, so all visible rows rebind with the new state.
                            this.listener.adapter.services = CollectionUtils.toList(this.listener.adapter.services.toArray(new ConnectService[this.listener.adapter.services.size()]));
                            this.listener.adapter.notifyItemRangeChanged(0, this.listener.adapter.getItemCount());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        try {
                            // Unregistering after a final result stops later broadcasts on the
                            // same action from reaching this listener. Failure, such as already
                            // being unregistered, is only logged.
                            context.unregisterReceiver(this);
                        } catch (Exception e) {
                            Log.d("Exception", e.getLocalizedMessage());
                        }
                        GTKApp app = (GTKApp) AppApplication.getAppContext();
                        String carId = app.getSelectedCar().contentId;
                        EventLogger eventLogger = EventLogger.getInstance();
                        eventLogger.logEvent(TrackingConstants.EventType.DownloadSuccess,
                                TrackingConstants.TrackingAction.DownloadConnectService,
                                TrackingConstants.TrackingTarget.ConnectServices,
                                TrackingConstants.EventLabel.ServicePackage,
                                "'\"packageid\":\"" + carId + "\",\"servicename\":\"" + this.listener.service.getName() + "\",\"servicetitle\":\"" + this.listener.service.getTitle() + "\"'");

                        break;

                    case "connectFail":
                        try {
                            // bindDownloadState then redraws the row from whatever state the reset
                            // leaves. The refresh steps match the success case.
                            this.listener.service.resetDownloadState();
                            ConnectServiceAdapter.bindDownloadState(this.listener.vh, this.listener.service);
                            this.listener.adapter.services = CollectionUtils.toList(this.listener.adapter.services.toArray(new ConnectService[this.listener.adapter.services.size()]));
                            this.listener.adapter.notifyItemRangeChanged(0, this.listener.adapter.getItemCount());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        try {
                            context.unregisterReceiver(this);
                        } catch (Exception e) {
                            Log.d("Exception", e.getLocalizedMessage());
                        }

                        GTKApp app1 = (GTKApp) AppApplication.getAppContext();
                        String carId1 = app1.getSelectedCar().contentId;
                        EventLogger eventLogger1 = EventLogger.getInstance();
                        eventLogger1.logEvent(TrackingConstants.EventType.DownloadError,
                                TrackingConstants.TrackingAction.DownloadConnectService,
                                TrackingConstants.TrackingTarget.ConnectServices,
                                TrackingConstants.EventLabel.ServicePackage,
                                "'\"packageid\":\"" + carId1 + "\",\"servicename\":\"" + this.listener.service.getName() + "\",\"servicetitle\":\"" + this.listener.service.getTitle() + "\"'");
                        break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
