/*
 * Refreshes the whole adapter when a deleted-package broadcast names the service at the position
 * captured at bind. Broadcasts without the name extra, or naming another service, are ignored.
 * Exceptions are caught and printed.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.util.CollectionUtils;

final class PackageDeletedReceiver extends BroadcastReceiver
{
	private final int position;
	private final ConnectServiceCardAdapter adapter;

	PackageDeletedReceiver( ConnectServiceCardAdapter adapter, int position )
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override public void onReceive( Context context, Intent intent )
	{
		try
		{
			if ( intent.hasExtra( "gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA" ) )
			{
				String serviceName = intent.getStringExtra( "gtk.CONNECT_SERVICE_PACKAGE_DELETED_NAME_EXTRA" );
				// Each bound holder has its own receiver, so only the one whose position holds the
				// deleted service triggers the refresh.
				if ( serviceName.equals( adapter.services.get( position ).getName() ) )
				{
					// Refresh list
					// Triggers filtered list to update
					adapter.services = CollectionUtils.toList( adapter.services.toArray( new ConnectService[adapter.services.size()] ) );
					adapter.notifyItemRangeChanged( 0, adapter.getItemCount() );
				}
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
	}
}
