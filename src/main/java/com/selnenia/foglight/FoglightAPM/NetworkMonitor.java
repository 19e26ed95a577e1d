/*
 * Lazily created singleton that, after init, listens through a NetworkEventReceiver for
 * connectivity, battery-low, shutdown and configuration broadcasts and keeps a connected flag.
 * onNetworkChanged updates that flag and sends the network type and carrier name to ApmReporter.
 * When the network is available, it also asks ApmReporter to flush. init must run before
 * onNetworkChanged, because it sets the managers and the reporter used there.
 */
package com.selnenia.foglight.FoglightAPM;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

class NetworkMonitor {
    private static final String TAG = "FoglightAPM";

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    private static NetworkMonitor instance;


    private NetworkMonitor() {
    }


    public static NetworkMonitor getInstance() {

        if (instance == null)
            instance = new NetworkMonitor();
        return instance;
    }

    Context appContext;
    NetworkEventReceiver receiver;


    public void init(Context ctx) {
        // Registering against the application context keeps the receiver tied to the app rather
        // than to the context passed in.
        appContext = ctx.getApplicationContext();

        connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);


        // The flag starts true and is cleared here only when no network is active at init.
        if (connectivityManager.getActiveNetworkInfo() == null)
            connected = false;

        tracker = ApmReporter.getInstance();

        // This guard means repeated init calls register the receiver only once.
        if (receiver == null)
            registerReceiver();
    }


    private void registerReceiver() {
        receiver = new NetworkEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

        appContext.registerReceiver(receiver, filter);
    }


    private boolean connected = true;

    public boolean isConnected() {
        return connected;
    }

    private ApmReporter tracker;


    public void onResume() {

    }


    public void onPause() {

    }


    public void onStop() {

    }

    public synchronized void onNetworkChanged(Boolean available) {
        if (available == false) {
            connected = false;

            if (Log.DEBUG >= FoglightAPM.LOG_LEVEL)
                Log.d(TAG, "network lost");

            // An empty type marks the loss for the reporter.
            tracker.setNetworkType("");

        } else {    // network is available

            connected = true;


            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            if (netInfo != null) {

                tracker.setNetworkType(netInfo.getTypeName());

                // When roaming, the SIM operator name is used if it is non-empty, otherwise
                // "Unknown" remains. When not roaming, the operator of the current network is
                // used.
                String carrierName = "Unknown";

                if (netInfo.isRoaming()) {
                    String simOperatorName = telephonyManager.getSimOperatorName();
                    if (simOperatorName != null && !simOperatorName.isEmpty())
                        carrierName = simOperatorName;
                } else {
                    carrierName = telephonyManager.getNetworkOperatorName();
                }

                tracker.setCarrier(carrierName);

                if (Log.DEBUG >= FoglightAPM.LOG_LEVEL)
                    Log.d(TAG, "network type: " + netInfo.getTypeName() +
                            " Carrier: " + carrierName);

            }
        }

        // let's try to flush the hits queue since we probably have
        // a good connection now
        if (available)
            tracker.flushIfEnabled();

    }

}
