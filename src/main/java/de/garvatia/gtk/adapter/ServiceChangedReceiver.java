/*
 * On a cover-image broadcast carrying serviceName, tells the adapter that the first service with
 * that name changed, so only that card is rebound. With no match, nothing happens.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garvatia.gtk.data.ConnectService;

final class ServiceChangedReceiver extends BroadcastReceiver
{
	private final ConnectServiceCardAdapter adapter;

	ServiceChangedReceiver( ConnectServiceCardAdapter adapter )
	{
		this.adapter = adapter;
	}

	@Override public void onReceive( Context context, Intent intent )
	{
		if ( intent.hasExtra( "serviceName" ) )
		{
			String serviceName = intent.getStringExtra( "serviceName" );

			int i = 0;
			for ( ConnectService service : adapter.services )
			{
				if ( service.getName().equals( serviceName ) )
				{
					// Update changed element
					adapter.notifyItemChanged(i);
					// Stops at the first match, so later services with the same name are not
					// refreshed.
					break;
				}
				i++;
			}
		}
	}
}
