package com.selnenia.foglight.FoglightAPM;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Static facade over one FoglightAgent. Every call catches Exception, so agent failures are logged
 * and never propagate into the host app.
 */
public class FoglightAPM  {

	private static FoglightAgent fogInstance;
	/**
	 * This is an Android Log priority threshold, not a FogConstants level. A message is written
	 * when its priority is >= LOG_LEVEL, so the default ERROR hides the INFO and DEBUG output.
	 */
	static public int LOG_LEVEL = Log.ERROR;
	private static final String TAG = "FoglightAPM";


	private FoglightAPM() {
	}

	/**
	 * Enables or disables location tracking by the agent.
	 * 
	 * @param enable
	 */
	public static void enableLocation(boolean enable) {
		// Before initialize, fogInstance is null and this throws NullPointerException, which is
		// caught here. The recordMessage call in the handler then fails the same way and catches
		// its own exception.
		try {
			fogInstance.setLocationEnabled(enable);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "FoglightAPM error ",
					ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * FoglightAPM needs to be initialized before interacting with the library.
	 * Use this method prior to all other interactions with the agent. It is
	 * recommended to initialize the agent in the <code>Activity.onCreate</code>
	 * method.
	 * 
	 * @param app
	 *            Application object
	 * @param appId
	 *            Application Id given to reporter configuration
	 */
	synchronized public static void initialize(Application app,
			String appId, String accessKey) {
		try {
			// Uses a fresh FoglightAPMConfig, so every option takes its default.
			initialize(app, appId, accessKey, new FoglightAPMConfig());
		} catch (Exception ex) {
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Initializes the agent with the application context. It is recommended to
	 * initialize the agent in the <code>Activity.onCreate</code> method of the
	 * first activity to be run.
	 * 
	 * @param app
	 *            Application object
	 * @param appId
	 *            Application Id given to reporter configuration
	 * @param config
	 *            Configuration parameters for the agent
	 */
	synchronized public static void initialize(Application app,
			String appId, String accessKey, FoglightAPMConfig config) {
		// Repeat calls return here, and only the first config is kept.
		if (fogInstance != null) {
			if (Log.INFO >= LOG_LEVEL)
				Log.i(TAG, "FoglightAPM already initialized");
			return;
		}

		// This is assigned before init runs. If init throws, fogInstance is still non-null, so
		// later initialize calls stop at the check above.
		fogInstance = FoglightAgent.getInstance();
		try {
			fogInstance.init(app, appId, accessKey, config);
		} catch (Exception ex) {
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Pause recording of metrics. Metrics tracking is resumed using the resume
	 * method.
	 */
	public static void pause() {
		try {
			fogInstance.stopTracking();
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "FoglightAPM error ",
					ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Records the application screen navigation and transitions.
	 * 
	 * @param appScreenName
	 *            Name of the application screen.
	 */
	public static void recordAppScreen(String appScreenName) {
		try {
			fogInstance.trackScreen(appScreenName);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}
	/**
	 * Starts to record the app screen. This method will get called when a user enter the screen.
	 * @param appScreenName
	 */
	public static void recordAppScreenStart(String appScreenName) {
		try {
			fogInstance.startScreen(appScreenName);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}
	/**
	 * Ends to record the app screen. This method will get called when the user leaves the screen.
	 */
	public static void recordAppScreenStop() {
		try {
			fogInstance.endScreen();
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}


	/**
	 * Records HTTP/HTTPS requests that are made outside of the instrumented
	 * android framework libraries. Parameters define the HTTP/HTTPS request and
	 * response.
	 * 
	 * 
	 * @param startTime
	 * @param endTime
	 * @param requestHeaders
	 *            - Map of request headers
	 * @param method
	 *            - HTTP request Method
	 * @param URLstr
	 *            - URL for HTTP request
	 * @param formBody
	 *            - Form body of a POST request, recorded as request fields
	 * @param responseHeaders
	 *            - Map of Response headers
	 * @param statusCode
	 *            - Status code for response
	 * @param virtualServerIp
	 *            - Address of the server that answered
	 */
	public static void recordHttpRequest(long startTime, long endTime,
			String method, String URLstr, String formBody, Map requestHeaders,
			int statusCode, Map responseHeaders, String virtualServerIp) {
		try {
			// This overload always passes null as the error type.
			fogInstance.recordRequest(startTime, endTime, method, URLstr, formBody,
					requestHeaders, statusCode, responseHeaders, virtualServerIp, null);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Records HTTP/HTTPS requests that are made outside of the instrumented
	 * android framework libraries. Parameters define the HTTP/HTTPS request and
	 * response.
	 * 
	 * 
	 * @param startTime
	 * @param endTime
	 * @param requestHeaders
	 *            - Map of request headers
	 * @param method
	 *            - HTTP request Method
	 * @param URLstr
	 *            - URL for HTTP request
	 * @param formBody
	 *            - Form body of a POST request, recorded as request fields
	 * @param responseHeaders
	 *            - Map of Response headers
	 * @param statusCode
	 *            - Status code for response
	 * @param virtualServerIp
	 *            - Address of the server that answered
	 * @param errorType
	 *            - Class of the error that ended the request, if any
	 */
	public static void recordHttpRequest(long startTime, long endTime,
			String method, String URLstr, String formBody, Map requestHeaders,
			int statusCode, Map responseHeaders, String virtualServerIp,
			String errorType) {
		try {
			fogInstance.recordRequest(startTime, endTime, method, URLstr, formBody,
					requestHeaders, statusCode, responseHeaders, virtualServerIp,
					errorType);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Record location information (latitude and longitude) of the user
	 * 
	 * @param latitude
	 *            Geographical location -latitude
	 * @param longitude
	 *            Geographical location - longitude
	 */
	public static void recordLocationInfo(double latitude, double longitude) {
		try {
			fogInstance.recordLocation(latitude, longitude);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Allows messages and exceptions to be logged to FoglightAPM
	 * 
	 * @param logLevel
	 *            Defines the kind of message or error Valid values are
	 *            : FogConstants.MSG_LOGGING FogConstants.MSG_ALERT
	 *            FogConstants.ERROR_EXCEPTION FogConstants.ERROR_CRASH
	 * @param message
	 *            - String
	 * @param e
	 *            - The thrown exception that should be recorded
	 */
	public static void recordMessage(int logLevel, String message, Throwable e) {
		// Unlike the other methods, the handler only logs and does not call recordMessage again,
		// so a failing agent cannot cause recursion.
		try {
			fogInstance.logError(logLevel, message, e);
		} catch (Exception ex) {
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Resume tracking of metrics.
	 * 
	 */
	static public void resume() {
		try {
			fogInstance.startTracking();
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "FoglightAPM error ",
					ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}

	/**
	 * Allows the app to pass in user information.
	 * 
	 * @param userName
	 *            - User name of the user
	 */
	public static void setUserName(String userName) {
		try {
			fogInstance.setUserName(userName);
		} catch (Exception ex) {
			recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", ex);
			Log.e(TAG, "FoglightAPM Exception", ex);
		}
	}
}
