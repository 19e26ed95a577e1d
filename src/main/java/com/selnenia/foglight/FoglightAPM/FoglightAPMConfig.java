package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Allows the reporter to be configured. Possible config parameters include the
 * do-not-track list, the log level, and automatic screen recording.
 * 
 */
public class FoglightAPMConfig {

    /**
     * Fields are package-private so InternalConfig can copy them directly.
     */
    boolean autoScreen = true;

    /**
     * Configuration to allow for automatic screen recording, which is enabled
     * by default.
     * 
     * @param enabled
     */
    public void enableAutomaticAppScreenRecording(boolean enabled) {
        this.autoScreen = enabled;
    }

    public boolean getEnableAutomaticAppScreenRecording() {
        return this.autoScreen;
    }

    boolean crashTrack = true;

    /**
     * Configuration to allow automatic crash tracking, which is enabled by
     * default.
     * 
     * @param enabled
     */
    public void enableCrashTracking(boolean enabled) {
        this.crashTrack = enabled;
    }

    public boolean getEnableCrashTracking() {
        return this.crashTrack;
    }

    boolean loc = true;

    /**
     * Configuration to allow location tracking, which is enabled by default.
     * 
     * @param enabled
     */
    public void enableLocation(boolean enabled) {
        this.loc = enabled;
    }

    public boolean getEnableLocation() {
        return this.loc;
    }

    boolean offline = true;

    /**
     * Configuration to allow offline network messages, which are enabled by
     * default.
     * 
     * @param enabled
     */
    private void enableOfflineMode(boolean enabled) {
        this.offline = enabled;
    }

    private boolean getEnableOfflineMode() {
        return this.offline;
    }

    /**
     * Do-not-track list.
     */
    List doNotTrackList = new LinkedList();

    public List getDoNotTrackList() {
        // Returns a copy, so changes made by the caller do not reach the stored list.
        return new LinkedList(doNotTrackList);
    }

    public void setDoNotTrackList(List l) {
        // Appends to the existing entries rather than replacing them, so calling it twice keeps
        // both lists. A null list throws NullPointerException.
        doNotTrackList.addAll(l);
    }

    /**
     * Application version information, if any.
     */
    String appVersion;
    
    public String getVersion() {
        return this.appVersion;
    }

    public void setVersion(String version) {
        this.appVersion = version;
    }

    /**
     * The default/initial log level for FoglightAPM messages and exceptions.
     */
    int logLevel = Log.ERROR;

    public int getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

}
