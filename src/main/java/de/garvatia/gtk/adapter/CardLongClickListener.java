/*
 * Starts a drag of a card carrying its service name as a plain-text clip, but only once that
 * service's download is finished. It returns the result of startDrag, or false otherwise or when
 * anything throws.
 */
package de.garvatia.gtk.adapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.View;

final class CardLongClickListener implements View.OnLongClickListener
{
	private final int position;
	private final ConnectServiceCardAdapter.CardViewHolder holder;
	private final ConnectServiceCardAdapter adapter;

	CardLongClickListener( ConnectServiceCardAdapter adapter, ConnectServiceCardAdapter.CardViewHolder holder, int position )
	{
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}

	/**
	 * Using the long click to start a drag&drop event with the service name, once the service is downloaded
	 */
	@Override
	public boolean onLongClick( View v )
	{
		try
		{
			if ( adapter.services.get( holder.getAdapterPosition() ).isDownloadFinished() )
			{
				ClipData.Item item = new ClipData.Item( adapter.services.get( position ).getName() );

				String[] clipDescription = new String[1];
				clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

				ClipData dragData = new ClipData( "ClipDataLabel", clipDescription, item );
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder( v );
				// The card view itself goes in as local state, so drag listeners in this process
				// can get it from the drag event; flags are 0.
				return v.startDrag( dragData, shadowBuilder, v, 0 );
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
		return false;
	}
}
