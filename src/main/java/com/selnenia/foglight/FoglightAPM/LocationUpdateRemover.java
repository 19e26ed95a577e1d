/*
 * Background thread that waits one minute after FoglightAgent's one-shot location request, then
 * unregisters that request's listener.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

class LocationUpdateRemover extends Thread {
    final FoglightAgent owner;


    LocationUpdateRemover(FoglightAgent agent) {
        super();
        owner = agent;
    }

    public void run() {
        try {
            Thread.sleep(60000L);
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early; the listener is still removed.
            Log.e("FoglightAPM", "InterruptedException", e);
        }
        if (owner.singleUpdateListener != null) {
            owner.locationManager.removeUpdates(owner.singleUpdateListener);
            Log.d("FoglightAPM", "removeUpdate");
        }
    }
}
