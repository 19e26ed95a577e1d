/*
 * Forwards system broadcasts to a NetworkMonitor: shutdown calls onStop, a connectivity change
 * calls onNetworkChanged, low battery calls onResume and a configuration change calls onPause. Any
 * exception is reported through FoglightAPM.recordMessage and logged.
 */
package com.selnenia.foglight.FoglightAPM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

public class NetworkEventReceiver extends BroadcastReceiver
{
	private final NetworkMonitor monitor;

	NetworkEventReceiver(NetworkMonitor monitor)
	{
		this.monitor = monitor;
	}

	public void onReceive(Context context, Intent intent)
	{
		// Actions other than the four below are ignored.
		String action = intent.getAction();
		try
		{
			if (Intent.ACTION_SHUTDOWN.equals(action))
			{
				monitor.onStop();
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					// The extra reads as false when it is absent, so such a change is reported as
					// connected.
					boolean noConnectivity = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
					monitor.onNetworkChanged(!noConnectivity);
				}
			}
			else if (Intent.ACTION_BATTERY_LOW.equals(action))
			{
				monitor.onResume();
			}
			else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action))
			{
				monitor.onPause();
			}
		}
		catch (Exception e)
		{
			FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
			Log.e("FoglighAPM", "FoglightAPM Exception", e);
		}
	}
}
