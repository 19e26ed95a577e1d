package com.selnenia.foglight.FoglightAPM;

/*
 * variables about the config
 */
public final class FogConstants {

	/*
	 * Constants for logLevel
	 */
	public final static int MSG_LOGGING = 0;
	public final static int MSG_ALERT = 1;
	public final static int ERROR_EXCEPTION = 2;
	public final static int ERROR_CRASH = 3;
	/**
	 * Indexed by the level constants above, so the order must stay logging, alert, exception,
	 * crash to match values 0 to 3.
	 */
	final static String[] CLIENT_MSG_LEVELS = { "logging", "alert",
			"exception", "crash" };

	/*
	 * Constants for the backup file
	 */
	static final int BACKUPFILE_SIZE = 100000;
	static final String BACKUP_FILENAME = "Apmbackup.txt";

	static final int MINTIME_LOCATION_THRESHOLD = 1000 * 60 * 1; // 1 minute
	static final int MINDIST_LOCATION_THRESHOLD = 1000; // 1000 meters

}
