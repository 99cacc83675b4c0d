/*
 * Shows places as list rows with name, street and "city zip", e.g. "Springfield 12345", inflating
 * a new dealer_list row on each call.
 */
package de.garvatia.gtk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.model.PlaceInfo;

import java.util.List;

public final class DealerListAdapter extends ArrayAdapter<PlaceInfo> 
{
	public DealerListAdapter( Context context, List<PlaceInfo> objects )
	{
		// getView inflates dealer_list itself rather than relying on the superclass for that
		// layout.
		super( context, R.layout.dealer_list, objects );
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// Any failure while building the row yields a TextView instead. It first carries the
		// techErrorOnViewCreate text, and if even that throws, the first exception's message.
		try
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = inflater.inflate(R.layout.dealer_list, parent, false);
			PlaceInfo dv = getItem(position);
			
			((TextView)rowView.findViewById(R.id.txtDealerName)).setText(dv.name);
			((TextView)rowView.findViewById(R.id.txtDealerStreet)).setText(dv.street);
			((TextView)rowView.findViewById(R.id.txtDealerCity)).setText(dv.city + " " + dv.zip);
			
			return rowView;
		}
		catch ( Throwable t )
		{
			// an error view is returned instead of the row
			System.gc();
			t.printStackTrace();
			try
			{
				Context context = parent.getContext();
				final TextView tv = new TextView( context );
				tv.setText( context.getText( R.string.techErrorOnViewCreate ) );
				return tv;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				final TextView tv = new TextView( parent.getContext() );
				tv.setText( t.getMessage() );
				return tv;
			}
		}
	}
}
