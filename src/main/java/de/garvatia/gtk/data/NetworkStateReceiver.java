/*
 * Receives connectivity change broadcasts and logs the new state; when Wi-Fi connects and the
 * "sharing-check" preference is on, it starts an event log upload. Any error is caught and
 * printed, so onReceive never throws.
 */
package de.garvatia.gtk.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.garvatia.gtk.PreferenceStore;
import de.garvatia.gtk.logging.EventLogger;

@Deprecated
public class NetworkStateReceiver  extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try {
            Log.d("NetworkStateReceiver", "Network connectivity change");
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.isConnectedOrConnecting()) {
                    Log.i("NetworkStateReceiver", "Network " + ni.getTypeName() + " connected");

                    // Only Wi-Fi triggers an upload, and only when sharing was enabled; other
                    // network types are just logged.
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI && PreferenceStore.getInstance().getBoolean("sharing-check", false)) {
                        EventLogger.getInstance().upload(false, false);
                    }
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("NetworkStateReceiver", "There's no network connectivity");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
