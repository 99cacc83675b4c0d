/*
 * Adapts a list of connect services to GTKCardView cards in a RecyclerView and exposes a
 * ConnectServiceFilter for search. Each bind resets the card and sets its caption, id, cover and
 * fresh click and long-click listeners. It then registers up to three broadcast receivers on the
 * context: connectivity, package deleted and cover image loaded. These receivers are tracked both
 * in the holder, so the next bind of that holder unregisters them, and in the shared
 * registeredReceivers list. Card size is fixed once after the first layout to a 4:3 shape, and the
 * card's parent is widened to fit all services in columns of two.
 */
package de.garvatia.gtk.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.util.ConnectServiceFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter that shows each connect service as a card and filters them by search terms.
 * Every bind registers broadcast receivers on the context and records them in registeredReceivers,
 * so whoever owns the adapter must unregister that list; a rebind first drops the holder's previous
 * ones.
 */
public final class ConnectServiceCardAdapter extends RecyclerView.Adapter<ConnectServiceCardAdapter.CardViewHolder>
implements Filterable
{
	public ArrayList<ConnectService> services;
	public Context context;
	/**
	 * Holds receivers from binds plus download receivers from taps. Every change locks on the list
	 * because click listeners and receivers also touch it.
	 */
	public List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

	public ConnectServiceFilter searchFilter;

	@SuppressWarnings("unchecked")
	public ConnectServiceCardAdapter( Context context, ArrayList<ConnectService> services )
	{
		this.services = services;
		this.context = context;
		searchFilter = new ConnectServiceFilter( context, services );
	}

	@Override
	public int getItemCount()
	{
		return (this.services != null) ? this.services.size() : 0;
	}

	@Override public void onBindViewHolder( CardViewHolder viewHolder, int position )
	{
		try {
			ConnectService service = services.get( position );

			// Unregistering the holder's previous receivers first keeps receivers tied to an old
			// position from updating a card that now shows another service.
			synchronized ( registeredReceivers )
			{
				for ( BroadcastReceiver old : viewHolder.receivers )
				{
					context.unregisterReceiver( old );
					registeredReceivers.remove( old );
				}
				viewHolder.receivers.clear();
			}

			// cardView is null when the holder wraps the fallback TextView from
			// onCreateViewHolder; then only the deleted-package and cover receivers are
			// registered.
			if ( viewHolder.cardView != null )
			{
				// A recycled card may still show the last service's state, so it is reset before
				// choosing AVAILABLE for a service with no package or a finished download.
				viewHolder.cardView.setAvailability( GTKCardView.Availability.NOT_AVAILABLE );
				viewHolder.cardView.setLoadingProgress( 0 );
				if ( service.hasPackage() == false || service.isDownloadFinished() == true )
					viewHolder.cardView.setAvailability( GTKCardView.Availability.AVAILABLE );

				Log.v( "CustomAdapter", "Element " + position + " set." );

				// With search terms, the caption is set only if the lowercased title contains some
				// lowercased term, e.g. title "Radio Live" matches term "live". With no match,
				// setCaption is not called on this bind.
				if ( searchFilter.searchTerms.size() > 0 )
				{
					for ( String term : searchFilter.searchTerms )
					{
						String searchInHere = service.getTitle().toLowerCase();
						String searchThis = term.toLowerCase();
						if ( searchInHere.contains( searchThis ) )
						{
							int index = searchInHere.indexOf( searchThis );
							int searchThisInd = index + searchThis.length();
							if ( searchFilter.matchWholeWord && searchInHere.contains( " " ) && searchInHere.startsWith( searchThis ) && searchInHere.charAt( searchThisInd ) != ' ' ) {
								for ( ;; ) {
									if ( searchInHere.charAt( searchThisInd ) == ' ' ) {
										if ( index <= 0 )
											break;
										if ( searchInHere.charAt( --index ) == ' ' )
											break;
									}
									index = searchInHere.indexOf( searchThis, searchThisInd );
									searchThisInd = index + searchThis.length();
								}
							}
							viewHolder.cardView.setCaption( service.getTitle() );
						}
					}
				}
				else
					viewHolder.cardView.setCaption( service.getTitle() );
				viewHolder.cardView.setUniqueId( service.getName() );
				viewHolder.cardView.setBackground( service.getCoverBitmap() );
				viewHolder.cardView.setOnClickListener( new CardClickListener( this, service, viewHolder ) );
				viewHolder.cardView.setOnLongClickListener( new CardLongClickListener( this, viewHolder, position ) );

				// A new connectivity receiver is registered on every bind, in place of the one the
				// holder's previous bind registered.
				IntentFilter ifilter = new IntentFilter();
				ifilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
				// This receiver keeps this position and holder, so it has to go when the holder is
				// rebound, which the unregister step at the top of bind does.
				BroadcastReceiver r = new ConnectivityReceiver( this, position, viewHolder );
				try
				{
					// Each registration has its own try, so one failure does not skip the rest,
					// and a receiver enters the lists only after registering succeeds.
					context.registerReceiver( r, ifilter );
					synchronized ( registeredReceivers )
					{
						registeredReceivers.add( r );
						viewHolder.receivers.add( r );
					}
				}
				catch ( Throwable t )
				{
					t.printStackTrace();
				}
			}

			/** deleted package receiver **/
			IntentFilter f = new IntentFilter();
			f.addAction( "gtk.CONNECT_SERVICE_PACKAGE_DELETED" );
			BroadcastReceiver r = new PackageDeletedReceiver( this, position );
			try
			{
				context.registerReceiver( r, f );
				synchronized ( registeredReceivers )
				{
					registeredReceivers.add( r );
					viewHolder.receivers.add( r );
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}

			/** cover image changed receiver **/
			IntentFilter fi = new IntentFilter();
			fi.addAction( "gtk.CONNECT_SERVICE_COVER_IMAGE_FINISHED_LOADED_PREFIX_" );
			// Looks services up by name, so it needs no position. Each bound holder registers one,
			// so a single broadcast notifies once per such receiver.
			BroadcastReceiver ra = new ServiceChangedReceiver( this );
			try
			{
				context.registerReceiver( ra, fi );
				synchronized ( registeredReceivers )
				{
					registeredReceivers.add( ra );
					viewHolder.receivers.add( ra );
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}
	}

	@Override public CardViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
	{
		CardViewHolder viewHolder = null;
		try
		{
			// A convenience class to inflate and instantiate on-demand views.
			LayoutInflater inflater = LayoutInflater.from( viewGroup.getContext() );

			final View card = inflater.inflate( R.layout.connect_card_list_item, viewGroup, false );

			ViewTreeObserver vto = card.getViewTreeObserver();
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try
					{
						// Passes before the card is measured are skipped. Once the height is
						// positive the card becomes 4:3, e.g. a height of 301 gives a width of 301
						// / 3 * 4 = 400 by integer division.
						if ( card.getMeasuredHeight() > 0 )
						{
							// prepare card
							ViewGroup.LayoutParams params = card.getLayoutParams();
							// causes card to be filled
							params.height = card.getMeasuredHeight();
							// ratio 4 / 3
							params.width = (card.getMeasuredHeight() / 3) * 4;
							// apply params
							card.setLayoutParams( params );

							// set LinearLayout for overall width
							View container = (View)card.getParent(); // Gets View Parent
							if ( container != null )
							{
								int paddingLeft =  (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics() );
								// The parent gets one card width per column of two plus 80dp, e.g.
								// 400 px cards and 5 services give 400 * (5 / 2 + 5 % 2) = 1200 px
								// plus 80dp.
								LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(
										params.width * (services.size() / 2 + services.size() % 2) + paddingLeft,
										container.getMeasuredHeight() );

								// apply params to parent view
								container.setLayoutParams( paramsL );
							}
							// Removed after the first sizing, so later size changes leave the card
							// and its parent as set here.
							card.getViewTreeObserver().removeOnGlobalLayoutListener( this );
						}
					} catch ( Throwable t ) {
						t.printStackTrace();
					}
				}
			});

			viewHolder = new CardViewHolder( card );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			// On any failure the holder wraps a plain TextView, whose card lookup finds nothing,
			// so bind skips the card setup.
			viewHolder = new CardViewHolder( new TextView( viewGroup.getContext() ) );
		}

		return viewHolder;
	}

	/**
	 * ViewHolder, elements and container
	 */
	public final static class CardViewHolder extends RecyclerView.ViewHolder
	{
		final GTKCardView cardView;
		/** The receivers registered by this holder's last bind. */
		final List<BroadcastReceiver> receivers = new ArrayList<>();

		public CardViewHolder( View itemView )
		{
			super( itemView );
			GTKCardView card;
			try
			{
				card = ( GTKCardView ) itemView.findViewById( R.id.card );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
				card = null;
			}
			cardView = card;
		}
	}

	@Override public Filter getFilter() {
		return searchFilter;
	}
}
