/*
 * Receives location fixes for both the passive updates and the one-shot requests that
 * FoglightAgent registers. While location tracking is enabled, it forwards latitude and longitude
 * to the shared recorder.
 */
package com.selnenia.foglight.FoglightAPM;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class LocationUpdateListener implements LocationListener {

    final FoglightAgent owner;


    LocationUpdateListener(FoglightAgent agent) {
        owner = agent;
    }

    public void onLocationChanged(Location location) {

        // The enable flag is checked on every fix, so turning location off through
        // setLocationEnabled stops recording without unregistering the listener.
        if (owner.internalConfig.getEnableLocation() && location != null) {
            owner.recorder.setLocation(location.getLatitude(), location.getLongitude());
            if (Log.VERBOSE >= FoglightAPM.LOG_LEVEL)
                Log.v("FoglightAPM", "Provider: " + location.getProvider() + "Location Update: "
                        + location.getLatitude() + "," + location.getLongitude());
        }

    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
