/*
 * Reacts to a tap on a connect service card by opening the service, warning that there is no
 * network, marking it available, or starting its package download. A service whose download is
 * both finished and completed opens ConnectServiceContentTabletActivity. Otherwise, for a
 * GTKCardView, the branch follows network state, then hasPackage, isDownloadStarted and
 * isDownloadCompleted, in that order. Starting a download hands the card over to a
 * DownloadProgressReceiver registered on the adapter's context. Any exception is caught and
 * printed.
 */
package de.garvatia.gtk.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.ConnectServiceContentTabletActivity;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.util.CollectionUtils;

final class CardClickListener implements View.OnClickListener
{
	/**
	 * Package-private, like adapter, because DownloadProgressReceiver reads both through this
	 * listener.
	 */
	final ConnectService service;
	private final ConnectServiceCardAdapter.CardViewHolder holder;
	final ConnectServiceCardAdapter adapter;

	CardClickListener( ConnectServiceCardAdapter adapter, ConnectService service, ConnectServiceCardAdapter.CardViewHolder holder )
	{
		this.adapter = adapter;
		this.service = service;
		this.holder = holder;
	}

	@Override
	public void onClick( View v )
	{
		try
		{
			EventLogger eventLogger = EventLogger.getInstance();
			String packageId = ((GTKApp)AppApplication.getAppContext()).getSelectedCar().contentId;
			// When online, a tap on a packaged service whose download has started but not
			// completed matches none of the branches below and does nothing.
			if ( service.isDownloadFinished() == true && service.isDownloadCompleted() == true )
			{
				// Log ConnectService start
				eventLogger.logEvent( TrackingConstants.EventType.START, TrackingConstants.TrackingAction.Select,
						TrackingConstants.TrackingTarget.CONNECT_SERVICE, TrackingConstants.EventLabel.CONNECT_SERVICE,
						"'" +
						"\"packageid\":\"" + packageId + "\"," +
						"\"servicename\":\"" + service.getName() + "\"," +
						"\"servicetitle\":\"" + service.getTitle() + "\"" +
						"'" );

				Intent intent = new Intent( adapter.context, ConnectServiceContentTabletActivity.class );
				intent.putExtra( "service_name", service.getName() );
				adapter.context.startActivity( intent );
			}
			else if ( v instanceof GTKCardView )
			{
				final GTKCardView card = holder.cardView;

				// When offline, only the alert is shown: no flags change and no download starts.
				if ( ((GTKApp)AppApplication.getAppContext()).isNetworkConnected() == false )
				{
					// Display an alert
					try
					{
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder( adapter.context );

						dlgAlert.setMessage( R.string.no_internet_body )
								.setTitle( R.string.no_internet_title );
						final AlertDialog dialog = dlgAlert.create();
						dialog.show();
					}
					catch ( Throwable t )
					{
						t.printStackTrace();
					}
				}
				else
				{
					if ( service.hasPackage() == false )
					{
						// card icon was tapped
						if ( card.getUniqueId().equals( service.getName() ) )
						{
							// Ensuring we change the image on the displayed card item
							card.setAvailability( GTKCardView.Availability.AVAILABLE );
						}
						service.setDownloadFinished();
						// Triggers filtered list to update
						adapter.services = CollectionUtils.toList( adapter.services.toArray( new ConnectService[adapter.services.size()] ) );
						// Swapping in a list rebuilt from a fresh array and notifying every index
						// rebinds all visible cards with the new flags.
						adapter.notifyItemRangeChanged( 0, adapter.getItemCount() );
					}
					else if ( service.isDownloadStarted() == false )
					{
						// Set and indicate it has started
						service.setDownloadStarted( true );

						// card icon was tapped
						// ensure we change the image on the displayed card item
						card.setAvailability( GTKCardView.Availability.LOADING );
						card.setLoadingProgress( 0 );

						// receiver for the download progress of this service
						String servicePackageName = service.getName();
						// The action is per service, e.g. "DOWNLOAD_INFO_radio" for a service
						// named "radio", so progress broadcasts for other services are not
						// received.
						IntentFilter filter = new IntentFilter( "DOWNLOAD_INFO_" + servicePackageName );

						DownloadProgressReceiver receiver = new DownloadProgressReceiver( this, card, eventLogger, packageId );

						// The receiver is registered before downloadServicePackage, so broadcasts
						// sent as soon as the download begins are caught. It stays out of the
						// holder's receivers, so a rebind does not unregister it, and it removes
						// itself on connectFail or connectReady.
						adapter.context.registerReceiver( receiver, filter );
						synchronized ( adapter.registeredReceivers )
						{
							adapter.registeredReceivers.add( receiver );
						}

						// tell service to start download
						service.downloadServicePackage();
					}
					else if ( service.isDownloadCompleted() == true )
					{
						// The holder may have been rebound to another service since this listener
						// was made, so only a card whose unique id still matches is switched.
						if ( card.getUniqueId().equals( service.getName() ) )
						{
							// card icon was tapped
							// ensure we change the image on the displayed card item
							card.setAvailability( GTKCardView.Availability.AVAILABLE );
						}
						service.setDownloadFinished();
						// Triggers filtered list to update
						adapter.services = CollectionUtils.toList( adapter.services.toArray( new ConnectService[adapter.services.size()] ) );
						adapter.notifyItemRangeChanged( 0, adapter.getItemCount() );
					}
				}

			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
	}
}
