/*
 * Refreshes one card on each connectivity broadcast, using the service and holder fixed when the
 * card was bound. A finished download shows AVAILABLE with the service title. Otherwise the card
 * shows NOT_AVAILABLE, captioned with the title when the network is connected and with the offline
 * string when it is not. Exceptions are caught and printed.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.GTKCardView;

final class ConnectivityReceiver extends BroadcastReceiver
{
	private final int position;
	private final ConnectServiceCardAdapter.CardViewHolder holder;
	private final ConnectServiceCardAdapter adapter;

	ConnectivityReceiver( ConnectServiceCardAdapter adapter, int position, ConnectServiceCardAdapter.CardViewHolder holder )
	{
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override public void onReceive( Context context, Intent intent )
	{
		try
		{
			// position is the one from bind; onBindViewHolder unregisters this receiver before the
			// holder is bound again.
			if ( adapter.services.get( position ).isDownloadFinished() == false )
			{
				if ( ((GTKApp)AppApplication.getAppContext()).isNetworkConnected() )
				{
					holder.cardView.setAvailability( GTKCardView.Availability.NOT_AVAILABLE );
					holder.cardView.setCaption( adapter.services.get( position ).getTitle() );
				}
				else
				{
					holder.cardView.setAvailability( GTKCardView.Availability.NOT_AVAILABLE );
					holder.cardView.setCaption( context.getResources().getString( R.string.offline ) );
				}
			}
			else
			{
				holder.cardView.setAvailability( GTKCardView.Availability.AVAILABLE );
				// Even if the download is done - ensuring the title is right
				holder.cardView.setCaption( adapter.services.get( position ).getTitle() );
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
	}
}
