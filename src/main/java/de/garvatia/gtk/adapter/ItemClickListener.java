/*
 * Handles taps on a connect service row. A finished service opens ConnectServicesPhoneActivity
 * with the service name and a serviceSelected flag, and logs a Select event. An unfinished one,
 * when the network is up, shows a progress bar and then either starts the package download with a
 * DownloadReceiver listening for its result, or marks an already completed download finished.
 * Without a network, an alert dialog is shown instead.
 */
package de.garvatia.gtk.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.ConnectServicesPhoneActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.ConnectServiceViewHolder;
import de.garvatia.gtk.util.CollectionUtils;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;

final class ItemClickListener implements View.OnClickListener {
    /**
     * The three fields are captured at bind time and also read by the DownloadReceiver this
     * listener creates.
     */
    final ConnectService service;
    final ConnectServiceAdapter adapter;
    final ConnectServiceViewHolder vh;

    ItemClickListener(ConnectServiceAdapter adapter, ConnectService bindService, ConnectServiceViewHolder vh) {
        this.adapter = adapter;
        this.service = bindService;
        this.vh = vh;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (this.service.isDownloadFinished()) {
                Intent intent = new Intent(this.adapter.context, ConnectServicesPhoneActivity.class);
                intent.putExtra("name", this.service.getName());
                intent.putExtra("serviceSelected", true);
                this.adapter.context.startActivity(intent);

                //Log Tracking
                GTKApp app = (GTKApp) AppApplication.getAppContext();
                String carId = app.getSelectedCar().contentId;
                EventLogger eventLogger = EventLogger.getInstance();
                eventLogger.logEvent(TrackingConstants.EventType.UserInteraction,
                        TrackingConstants.TrackingAction.Select,
                        TrackingConstants.TrackingTarget.ConnectServices,
                        TrackingConstants.EventLabel.ServicePackage,
                        "'\"packageid\":\"" + carId + "\",\"servicename\":\"" + this.service.getName() + "\",\"servicetitle\":\"" + this.service.getTitle() + "\"'");

            } else {
                GTKApp app = (GTKApp) AppApplication.getAppContext();
                if (app.isNetworkConnected()) {
                    // The spinner replaces both icons before the branch checks. If neither branch
                    // applies, it stays until bindDownloadState next runs for this row.
                    this.vh.addIcon.setVisibility(View.GONE);
                    this.vh.arrowIcon.setVisibility(View.GONE);
                    this.vh.progressBar.setVisibility(View.VISIBLE);

                    if (this.service.hasPackage() && !this.service.isDownloadStarted()) {
                        // The started flag is set first, so further taps during the download skip
                        // this branch and neither start a second download nor register a second
                        // receiver.
                        this.service.setDownloadStarted(true);

                        IntentFilter filter = new IntentFilter();
                        // The action carries the service name, so each receiver hears only its own
                        // service's broadcasts.
                        filter.addAction("DOWNLOAD_INFO_" + this.service.getName());

                        DownloadReceiver receiver = new DownloadReceiver(this);
                        // The receiver is registered before the download begins, so broadcasts
                        // sent once it starts can reach it.
                        this.adapter.context.registerReceiver(receiver, filter);

                        this.service.downloadServicePackage();
                    } else if (this.service.isDownloadCompleted()) {
                        try {
                            this.service.setDownloadFinished();

                            ConnectServiceAdapter.bindDownloadState(vh, this.service);

                            this.adapter.services = CollectionUtils.toList(this.adapter.services.toArray(new ConnectService[this.adapter.services.size()]));
                            this.adapter.notifyItemRangeChanged(0, this.adapter.getItemCount());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Dialog failures are printed and swallowed. The tap then has no visible
                        // effect.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context);
                        builder.setMessage(R.string.no_internet_body).setTitle(R.string.no_internet_title);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
