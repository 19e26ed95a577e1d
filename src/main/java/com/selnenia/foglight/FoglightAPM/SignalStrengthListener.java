/*
 * Turns each signal strength change into a level from 0 to levelScale and passes it to the
 * recorder. GSM readings are converted from ASU with dBm = ASU * 2 - 113, so ASU 10 gives -93 dBm.
 * CDMA readings are already in dBm.
 */
package com.selnenia.foglight.FoglightAPM;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener extends PhoneStateListener {
    final FoglightAgent owner;
    int maxDbm = -75;
    int minDbm = -113;
    int levelScale = 1;
    /**
     * Starts at the floor, so the level is 0 until a reading arrives.
     */
    public float dbm = minDbm;
    public float signalLevel;

    SignalStrengthListener(FoglightAgent agent) {
        super();
        owner = agent;
    }

    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if (signalStrength.isGsm()) {
            // An ASU of 99 means unknown, so the previous dBm is kept.
            if (signalStrength.getGsmSignalStrength() != 99)
                dbm = signalStrength.getGsmSignalStrength() * 2 - 113;
        } else {
            dbm = signalStrength.getCdmaDbm();
        }
        if (dbm <= minDbm) {
            signalLevel = 0;
        } else if (dbm >= maxDbm) {
            signalLevel = levelScale;
        } else {
            // Linear between the bounds: -93 dBm gives (-93 + 113) / (-75 + 113) = 20/38, about
            // 0.53.
            signalLevel = ((dbm - minDbm) * levelScale) / (maxDbm - minDbm);

        }
        owner.recorder.setSignalStrength(signalLevel);
    }
}
