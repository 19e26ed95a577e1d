/*
 * Extends the public config with an enabled switch, an active flag and upload constants. The
 * copying constructor takes the auto-screen, crash, location, version, log-level and do-not-track
 * settings from a user config.
 */
package com.selnenia.foglight.FoglightAPM;

class InternalConfig extends FoglightAPMConfig {
    private boolean enabled = true;
    public  boolean active = true;
          
    public final static String UPLOAD_URL  = "https://upload.example/archiverProxy?op=uploadhitdata";
    public final static int  UPLOAD_TIMEOUT  = 60000;
    
    public InternalConfig(FoglightAPMConfig cfg) {
        autoScreen = cfg.getEnableAutomaticAppScreenRecording();
        crashTrack = cfg.getEnableCrashTracking();
        loc = cfg.getEnableLocation();
        appVersion = cfg.getVersion();
        logLevel = cfg.getLogLevel();
        // The user's list is appended to this instance's own list, which starts empty.
        doNotTrackList.addAll(cfg.getDoNotTrackList());
    }

    
    public InternalConfig() {
    }


    public boolean getEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean on) {
        enabled = on;
    }

}
