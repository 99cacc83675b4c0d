/*
 * Follows one service's package download and is registered by CardClickListener for that service's
 * DOWNLOAD_INFO_ action. Only broadcasts whose dlType is the ConnectServicePackage type are
 * handled, dispatched on infoType. progress moves the card's loading bar. connectFail and
 * connectReady set the card's availability, refresh every adapter item, unregister this receiver
 * and log an ERROR or COMPLETED tracking event. A missing dlType or infoType throws, and that
 * exception, like any other, is caught and printed.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.CollectionUtils;

final class DownloadProgressReceiver extends BroadcastReceiver
{
	private final CardClickListener clickListener;
	private final GTKCardView cardView;
	private final EventLogger eventLogger;
	private final String packageId;

	DownloadProgressReceiver(CardClickListener clickListener, GTKCardView cardView, EventLogger eventLogger, String packageId) {
		this.clickListener = clickListener;
		this.cardView = cardView;
		this.eventLogger = eventLogger;
		this.packageId = packageId;
	}

	@Override public void onReceive( Context context, Intent intent )
	{
		try
		{
			if ( intent.getStringExtra( "dlType" ).equals( DownloadHelper.DownloadType.ConnectServicePackage.toString() ) )
			{
				String infoType = intent.getStringExtra( "infoType" );
				switch ( infoType )
				{
					case "progress":
						// Defaults to -1 when the extra is absent.
						float progress = intent.getFloatExtra( "dlProgress", -1 );
						// The card may have been rebound to another service, so progress is drawn
						// only while its unique id still names this service.
						if ( cardView.getUniqueId().equals( clickListener.service.getName() ) )
						{
							// Capped at 99
							progress = ( progress > 99 ) ? 99 : progress;
							cardView.setLoadingProgress( (int) progress );
						}
						break;
					case "connectFail":
						if ( cardView.getUniqueId().equals( clickListener.service.getName() ) )
						{
							// card icon was tapped
							// ensure we change the image on the displayed card item
							cardView.setAvailability( GTKCardView.Availability.NOT_AVAILABLE );
						}
						// Triggers filtered list to update
						clickListener.adapter.services = CollectionUtils.toList( clickListener.adapter.services.toArray( new ConnectService[clickListener.adapter.services.size()] ) );
						// Rebuilding the list and notifying every index rebinds visible cards,
						// which then take their availability from the service's flags.
						clickListener.adapter.notifyItemRangeChanged( 0, clickListener.adapter.getItemCount() );

						// Remove receiver from list and de-register
						try {
							// Unregistering ends this receiver once the download stops. Failures
							// here are only logged, so the tracking event below is still sent.
							context.unregisterReceiver( this );
							synchronized ( clickListener.adapter.registeredReceivers )
							{
								clickListener.adapter.registeredReceivers.remove( this );
							}
						} catch (Exception e) {
							Log.d("Exception", e.getLocalizedMessage());
						}
						
						// Log ConnectService download error
						eventLogger.logEvent( TrackingConstants.EventType.ERROR, TrackingConstants.TrackingAction.DownloadConnectService,
								TrackingConstants.TrackingTarget.CONNECT_SERVICE, TrackingConstants.EventLabel.CONNECT_SERVICE,
								"'" +
								"\"packageid\":\"" + packageId + "\"," +
								"\"servicename\":\"" + clickListener.service.getName() + "\"," +
								"\"servicetitle\":\"" + clickListener.service.getTitle() + "\"" +
								"'" );

						break;
					// Same steps as connectFail, but the card is switched to AVAILABLE and a
					// COMPLETED event is logged.
					case "connectReady":
						if ( cardView.getUniqueId().equals( clickListener.service.getName() ) )
						{
							// card icon was tapped
							// ensure we change the image on the displayed card item
							cardView.setAvailability( GTKCardView.Availability.AVAILABLE );
						}
						// Triggers filtered list to update
						clickListener.adapter.services = CollectionUtils.toList( clickListener.adapter.services.toArray( new ConnectService[clickListener.adapter.services.size()] ) );
						clickListener.adapter.notifyItemRangeChanged( 0, clickListener.adapter.getItemCount() );

						// Remove receiver from list and de-register
						try {
							context.unregisterReceiver( this );
							synchronized ( clickListener.adapter.registeredReceivers )
							{
								clickListener.adapter.registeredReceivers.remove( this );
							}
						} catch (Exception e) {
							Log.d("Exception", e.getLocalizedMessage());
						}

						// Log ConnectService download completed
						eventLogger.logEvent( TrackingConstants.EventType.COMPLETED, TrackingConstants.TrackingAction.DownloadConnectService,
								TrackingConstants.TrackingTarget.CONNECT_SERVICE, TrackingConstants.EventLabel.CONNECT_SERVICE,
								"'" +
								"\"packageid\":\"" + packageId + "\"," +
								"\"servicename\":\"" + clickListener.service.getName() + "\"," +
								"\"servicetitle\":\"" + clickListener.service.getTitle() + "\"" +
								"'" );

						break;
					// Other info types are ignored and leave the receiver registered.
					default:
						break;
				}
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
	}
}
