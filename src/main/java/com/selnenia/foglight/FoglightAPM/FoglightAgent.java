/*
 * Keeps one process-wide agent that gathers app, device, signal, location and network-request data
 * and passes it to the static ApmReporter. init runs once: it checks permissions, sets app info
 * and config, and registers lifecycle, telephony and location listeners. It then records device
 * info and wraps the platform socket factories so traffic is traced. Screens are timed with
 * startScreen and endScreen, which put a synthetic URL on the recorder and flush it as a session,
 * and recordRequest turns each captured HTTP exchange into a TransactionRecord. The tracking
 * switches, recordLocation and recordRequest only log an error until init has built
 * internalConfig.
 */
package com.selnenia.foglight.FoglightAPM;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Process-wide singleton holding the agent state. The recorder and hit reporter are static and
 * are bound when the first instance is built.
 */
class FoglightAgent {
    /**
     * Response headers whose values, in epoch milliseconds, replace the start and end times passed
     * to recordRequest.
     */
    private static final String SENT_MILLIS_HEADER = "X-Android-Sent-Millis";
    private static final String RECEIVED_MILLIS_HEADER = "X-Android-Received-Millis";
    /**
     * Checked in this order by recordRequest. At each position, a response header of that name, or
     * a first Set-Cookie pair with that name, gives the session id, and the first non-empty value
     * wins.
     */
    private static final String[] SESSION_HEADERS = {
            "X-Foglight-Session-ID",
            "jsessionid",
            "sessionid",
            "siteserver.id"
    };
    /**
     * When a response carries this header, recordRequest reports error info and a session id
     * instead of adding a TransactionRecord.
     */
    private static final String REQUEST_UUID_HEADER = "Foglight-Request-UUID";
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String LOG_TAG = "FoglightAPM";
    /**
     * Package-visible so the listeners reach it through owner.recorder. The private constructor
     * binds it on the first getInstance call.
     */
    static ApmReporter recorder;
    private static FoglightAgent instance;
    private static HitReporter hitReporter;
    /**
     * Set by init and used as its guard: once it is non-null, every later init returns at once.
     */
    private static Context appContext;
    private TelephonyManager telephonyManager;
    private SignalStrengthListener signalListener;
    private ActivityLifecycleTracker lifecycleTracker;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private String packageName;
    String appName;
    /**
     * Built by the first init that passes the permission checks. It stays null until then, and the
     * public switches check for that.
     */
    InternalConfig internalConfig;
    LocationManager locationManager;
    private LocationUpdateListener locationListener;
    /**
     * Listener of the pending one-shot location request. LocationUpdateRemover reads it from its
     * own thread to unregister it.
     */
    LocationUpdateListener singleUpdateListener;
    /**
     * Name, start time in epoch milliseconds and open flag of the screen begun by startScreen.
     * endScreen reads them and clears the flag.
     */
    String sessionName;
    Long sessionStart;
    boolean sessionActive;

    private FoglightAgent() {
        recorder = ApmReporter.getInstance();
        hitReporter = HitReporter.getInstance();
    }

    /**
     * Creates the single instance lazily on the first call, which also binds the static recorder
     * and hitReporter.
     */
    public static FoglightAgent getInstance() {
        if (instance == null) {
            instance = new FoglightAgent();
        }
        return instance;

    }

    /**
     * Turns recording off through the shared InternalConfig. Before init there is no config, so
     * only an error is logged.
     */
    public void stopTracking() {
        if (this.internalConfig != null) {
            internalConfig.setEnabled(false);
        } else {
            Log.e(LOG_TAG, "FoglightAPM is not ready");
        }
    }

    public void startTracking() {
        if (this.internalConfig != null) {
            internalConfig.setEnabled(true);
        } else {
            Log.e(LOG_TAG, "FoglightAPM is not ready");
        }
    }

    /**
     * Switches location capture in InternalConfig. LocationUpdateListener checks this flag on
     * every fix.
     */
    public void setLocationEnabled(boolean enable) {
        if (this.internalConfig != null) {
            internalConfig.enableLocation(enable);
        } else {
            Log.e(LOG_TAG, "FoglightAPM is not ready");
        }
    }

    public InternalConfig getInternalConfig() {
        return this.internalConfig;
    }

    /**
     * Must be called with the Application before screens or requests are recorded. appContext is
     * assigned before the permission checks, so a call that stops on a missing permission still
     * makes every later init return early.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void init(Application application, String appName, String accessKey, FoglightAPMConfig config) {

        if (appContext != null) {
            // previous init exists
            return;
        }

        appContext = application.getApplicationContext();

        packageManager = appContext.getPackageManager();

        int hasNetworkPerm = packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", appContext.getPackageName());
        // Without network-state or internet permission init stops here, before any listener,
        // config or hook is set up.
        if (!(hasNetworkPerm == PackageManager.PERMISSION_GRANTED)) {
            Log.e(LOG_TAG, "android.permission.ACCESS_NETWORK_STATE is not set");
            return;
        }

        int hasInternetPerm = packageManager.checkPermission("android.permission.INTERNET", appContext.getPackageName());
        if (!(hasInternetPerm == PackageManager.PERMISSION_GRANTED)) {
            Log.e(LOG_TAG, "android.permission.INTERNET is not set");
            return;
        }

        // The current default handler is passed to CrashHandler before it is replaced, so the new
        // handler holds the earlier one.
        if (config.getEnableCrashTracking()) {
            CrashHandler handler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(handler);

        }

        // Sets appName, which startScreen, endScreen and recordPreviousScreen build their screen
        // URLs from.
        sendAppInfo(appName, accessKey, config);

        // The config object is built only once. The log level from the same config becomes the
        // global FoglightAPM level.
        if (this.internalConfig == null) {
            this.internalConfig = new InternalConfig(config);
            FoglightAPM.LOG_LEVEL = config.getLogLevel();
        }

        hitReporter.init(appContext);
        // On API 14 and above, automatic screen recording uses activity lifecycle callbacks. Older
        // devices fall back to recordPreviousScreen.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (internalConfig.getEnableAutomaticAppScreenRecording())) {
            this.lifecycleTracker = new ActivityLifecycleTracker(this);
            application.registerActivityLifecycleCallbacks(lifecycleTracker);
        }
        signalListener = new SignalStrengthListener(this);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // From now on, each signal strength change pushes a level to the recorder through
        // SignalStrengthListener.
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        int hasLocationPerm = packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", appContext.getPackageName());
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Location is captured only when the config enables it and fine location permission is
        // granted. requestLocation seeds a fix now. After that, the passive provider delivers
        // fixes that other requesters trigger, limited by the time and distance thresholds.
        if (internalConfig.getEnableLocation() && hasLocationPerm == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            locationListener = new LocationUpdateListener(this);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, FogConstants.MINTIME_LOCATION_THRESHOLD,
                    FogConstants.MINDIST_LOCATION_THRESHOLD, locationListener);

        }
        // Device info reads telephonyManager, so it runs after the listener setup above. The
        // socket hooks come last.
        recordDeviceInfo();
        installSocketHooks();

    }

    // Wraps the default SSL and plain socket factories so that network traffic can be traced.
    private void installSocketHooks() {
        SSLSocketFactory socketFactory = null;
        try {
            // A failure here is recorded and logged, and the hooks below are still installed.
            SslProviderService.registerProvider();
        } catch (Exception e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(LOG_TAG, "FoglightAPM Exception", e);
        }

        // create socket factory
        socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        TracingSSLSocketFactory customSSLSocketFactory = null;
        // An already wrapped default factory is reused, so repeated calls do not stack wrappers.
        if (socketFactory instanceof TracingSSLSocketFactory) {
            customSSLSocketFactory = (TracingSSLSocketFactory) socketFactory;
        } else {
            customSSLSocketFactory = new TracingSSLSocketFactory(socketFactory);
        }

        // setting it back to HttpsUrlConnection to all urls work with ssl
        HttpsURLConnection.setDefaultSSLSocketFactory(customSSLSocketFactory);


        // Socket keeps its process-wide SocketImplFactory in a static field, so reading it with
        // get(null) shows whether a factory is already installed.
        Field f = findField(Socket.class, SocketImplFactory.class);
        SocketImplFactory factory = null;
        SocketImpl impl = null;
        if (f != null) {
            f.setAccessible(true);
            try {
                factory = (SocketImplFactory) f.get(null);
            } catch (IllegalArgumentException e) {
                FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            } catch (IllegalAccessException e) {
                FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            }
        }
        // No factory yet. A throwaway Socket is read for its SocketImpl class, and a
        // MonitoredSocketImplFactory built from that class is installed through
        // Socket.setSocketImplFactory. The platform accepts that call only once per process and
        // throws on a second one.
        if (factory == null) {
            Field implf = findField(Socket.class, SocketImpl.class);
            if (implf != null) {
                implf.setAccessible(true);
                try {
                    // The new Socket is never connected; only the class of its SocketImpl is
                    // needed.
                    impl = (SocketImpl) implf.get(new Socket());
                } catch (IllegalArgumentException e) {
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                    Log.e(LOG_TAG, "FoglightAPM Exception", e);
                } catch (IllegalAccessException e) {
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                    Log.e(LOG_TAG, "FoglightAPM Exception", e);
                }
            }
            Class implClass = impl == null ? null : impl.getClass();
            if (implClass != null) {
                MonitoredSocketImplFactory implFactory = new MonitoredSocketImplFactory(implClass);
                try {
                    Socket.setSocketImplFactory(implFactory);
                } catch (IOException e) {
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                    Log.e(LOG_TAG, "FoglightAPM Exception", e);
                }
            }
        } else {
            //there was a factory, add ours to it
            if (!(factory instanceof MonitoredSocketImplFactory)) {
                MonitoredSocketImplFactory implFactory = new MonitoredSocketImplFactory(factory);
                try {
                    f.set(null, implFactory);
                } catch (IllegalArgumentException e) {
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                    Log.e(LOG_TAG, "FoglightAPM Exception", e);
                } catch (IllegalAccessException e) {
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                    Log.e(LOG_TAG, "FoglightAPM Exception", e);
                }
            }

        }

        // Apache HttpClient's shared SSLSocketFactory holds a javax SSLSocketFactory in a private
        // field. That delegate is swapped for a TracingSSLSocketFactory so HttpClient connections
        // are traced too.
        org.apache.http.conn.ssl.SSLSocketFactory apacheSslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();

        SSLSocketFactory apacheDelegate = null;
        Field apacheFactoryField = findField(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);

        if (apacheFactoryField != null)
            try {
                apacheDelegate = (SSLSocketFactory) (apacheFactoryField.get(apacheSslSocketFactory));
            } catch (IllegalAccessException e) {
                logError(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            } catch (IllegalArgumentException e) {
                logError(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            }

        if (apacheDelegate == null) {
            Log.e(LOG_TAG, "FoglightAPM: can't get SSLSF");
        } else {
            // Returning when the delegate is already wrapped keeps this hook from being applied
            // twice.
            if (apacheDelegate instanceof TracingSSLSocketFactory)
                return;

            TracingSSLSocketFactory socketTracingFactory = new TracingSSLSocketFactory(apacheDelegate);

            try {
                apacheFactoryField.set(apacheSslSocketFactory, socketTracingFactory);
            } catch (IllegalAccessException e) {
                logError(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            } catch (IllegalArgumentException e) {
                logError(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(LOG_TAG, "FoglightAPM Exception", e);
            }
        }
    }

    /**
     * Returns the first field declared directly on clazz whose type is search or a subtype of it,
     * already made accessible, or null when there is none. Inherited fields are not searched.
     */
    private Field findField(Class clazz, Class search) {
        Field f = null;
        Field[] fields = clazz.getDeclaredFields();
        for (int index = 0; index < fields.length; index++) {
            if (search.isAssignableFrom(fields[index].getType())) {
                f = fields[index];
                break;
            }
        }
        if (f == null) {
            Log.e(LOG_TAG, "FoglightAPM: can't find SSLSF");
        } else {
            f.setAccessible(true);
        }
        return f;
    }

    /**
     * Records a screen of zero length: startScreen and endScreen run back to back, so the session
     * is flushed at once.
     */
    public void trackScreen(String screenName) {
        startScreen(screenName);
        endScreen();
    }

    public void startScreen(String screenName) {
        // The recorder is asked to flush before the new screen's info overwrites its request info.
        recorder.flushIfEnabled();
        sessionActive = true;
        sessionStart = System.currentTimeMillis();
        sessionName = screenName;
        String urlStr = "http://www." + appName + "/" + sessionName;
        recorder.setRequestInfo(urlStr, Long.toString(sessionStart), sessionStart, sessionName);

    }

    public void endScreen() {

        // Without an open screen this does nothing. The request info is set again because
        // recordPreviousScreen may have replaced it with an activity URL in the meantime.
        if (sessionActive) {
            String urlStr = "http://www." + appName + "/" + sessionName;
            recorder.setRequestInfo(urlStr, Long.toString(sessionStart), sessionStart, sessionName);
            sessionActive = false;
            flushSession();
        }
    }

    /**
     * Marks the recorder pending and stamps the stop time, in that order, before flushing.
     */
    final void flushSession() {
        Long now = System.currentTimeMillis();
        recorder.setPending(true);
        recorder.setStopTime(now);
        recorder.flushPending();
    }

    /**
     * Message and error are joined with no separator: "Foglight error " and an IOException give
     * "Foglight error java.io.IOException: ...". With only an error, its toString is used. With
     * only a message, the message is used. level must be a valid index into CLIENT_MSG_LEVELS.
     */
    public void logError(int level, String message, Throwable error) {
        String logString = message;
        if (message != null && error != null) {
            logString = message + error.toString();
        } else {
            if (error != null) {
                logString = error.toString();
            }
        }
        recorder.setMessage(FogConstants.CLIENT_MSG_LEVELS[level], logString);
        // Before the flush, older devices may record the foreground activity as a screen.
        recordPreviousScreen(System.currentTimeMillis());

        recorder.flushPending();
    }

    /**
     * Uses the last known GPS fix, then the network one. If neither exists, it asks for one fresh
     * fix delivered on the main looper. It prefers the network provider when a network is active
     * and that provider is enabled, and otherwise uses GPS if GPS is enabled.
     */
    private void requestLocation() {

        Location mlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mlocation == null) {
            if (Log.DEBUG >= FoglightAPM.LOG_LEVEL)
                Log.d(LOG_TAG, "GPS Location is null");
            mlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


        }
        if (mlocation != null) {
            recorder.setLocation(mlocation.getLatitude(), mlocation.getLongitude());

        } else {
            if (Log.DEBUG >= FoglightAPM.LOG_LEVEL)
                Log.d(LOG_TAG, "LastKnownLocation is null, requestUpdate");
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            boolean netAvail = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (net != null && netAvail) {
                singleUpdateListener = new LocationUpdateListener(this);
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleUpdateListener, Looper.getMainLooper());
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    singleUpdateListener = new LocationUpdateListener(this);
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, singleUpdateListener, Looper.getMainLooper());
                }

            }
            // Only when a one-shot request was made, a LocationUpdateRemover cancels it after a
            // minute, whether or not a fix arrived.
            if (singleUpdateListener != null) {
                LocationUpdateRemover locationRemover = new LocationUpdateRemover(this);
                locationRemover.start();
            }
        }
    }

    public void recordLocation(double x, double y) {
        if (internalConfig != null) {
            if (!internalConfig.getEnableLocation())
                recorder.setLocation(x, y);
        } else {
            Log.e(LOG_TAG, "FoglightAPM is not ready");
        }
    }

    /**
     * Synchronized, so concurrent callers build and add records one at a time. Header maps hold
     * names mapped to lists of values. A list is printed with its brackets stripped, so ["a", "b"]
     * becomes "a, b".
     */
    @SuppressWarnings("rawtypes")
    public synchronized void recordRequest(long startTime, long endTime, String method, String url, String formBody,
                                           Map requestHeaders, int responseCode, Map respHeaders,
                                           String virtualServerIp, String errorType) {
        if (internalConfig != null) {
            for (String pattern : (List<String>) internalConfig.getDoNotTrackList()) {
                if (url.matches(".*" + pattern + ".*"))
                    return;
            }

            TransactionRecord record = new TransactionRecord();
            StringBuffer requestHeadersBuffer = new StringBuffer(8092);
            StringBuffer responseHeadersBuffer = new StringBuffer(8092);
            String headerVal = null;
            // Runs before the record is built, so a screen detected from the foreground activity
            // is flushed ahead of this request.
            recordPreviousScreen(startTime);

            record.setMethod(method);
            record.setUri(url);
            if (formBody != null && !formBody.isEmpty())
                record.setFormBody(formBody);
            record.setResponseCode(Integer.toString(responseCode));
            if (virtualServerIp != null && !virtualServerIp.isEmpty())
                record.setVirtualServerIp(virtualServerIp);
            if (errorType != null && !errorType.isEmpty())
                record.setErrorType(errorType);

            if (respHeaders == null)
                responseHeadersBuffer = null;
            else {
                // Copying into a case-insensitive TreeMap lets the lookups below match
                // "set-cookie" or "SET-COOKIE". A map already ordered that way is used as it is.
                Map respMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                if ((respHeaders instanceof TreeMap) && ((TreeMap) respHeaders).comparator() == String.CASE_INSENSITIVE_ORDER) {
                    respMap = respHeaders;
                } else {
                    for (Iterator iterator2 = respHeaders.entrySet().iterator(); iterator2.hasNext(); ) {
                        Entry entry = (Entry) iterator2.next();
                        respMap.put(entry.getKey(), entry.getValue());
                    }
                }
                // With the request UUID header present, the exchange goes to setErrorInfo and only
                // a session id is looked for. The method then returns without adding a
                // TransactionRecord.
                if (respMap.containsKey(REQUEST_UUID_HEADER) && (respMap.get(REQUEST_UUID_HEADER) != null)) {
                    String mobileUUID = Arrays.toString(((List) respMap.get(REQUEST_UUID_HEADER)).toArray());
                    mobileUUID = mobileUUID.substring(1, mobileUUID.length() - 1);

                    recorder.setErrorInfo(startTime, endTime, mobileUUID, url, errorType, virtualServerIp);
                    String headerSess = null;
                    String cookieName = null;
                    String cookieValue = null;
                    if (respMap.containsKey(SET_COOKIE_HEADER) && (respMap.get(SET_COOKIE_HEADER) != null)) {
                        String headCookie = Arrays.toString(((List) respMap.get(SET_COOKIE_HEADER)).toArray());
                        headCookie = headCookie.substring(1, headCookie.length() - 1);
                        // Only the first name=value pair is kept. "JSESSIONID=abc; Path=/" gives
                        // cookieName "JSESSIONID" and cookieValue "abc". A first segment without "="
                        // gives none.
                        String[] cookieParts = headCookie.split(";");
                        int index = cookieParts[0].indexOf("=");
                        if (index != -1) {
                            cookieName = cookieParts[0].substring(0, index);
                            cookieValue = cookieParts[0].substring(index + 1, cookieParts[0].length());
                        }

                    }
                    // At each position, a real header of that name wins over a cookie of that
                    // name. For example, with no session header, a "JSESSIONID=abc" cookie matches
                    // "jsessionid" and sets session id "abc".
                    for (int num = 0; num < SESSION_HEADERS.length; num++) {
                        if (respMap.containsKey(SESSION_HEADERS[num]) && (respMap.get(SESSION_HEADERS[num]) != null)) {
                            headerSess = Arrays.toString(((List) respMap.get(SESSION_HEADERS[num])).toArray());
                            headerSess = headerSess.substring(1, headerSess.length() - 1);
                        } else if (cookieName != null && cookieName.equalsIgnoreCase(SESSION_HEADERS[num])) {
                            headerSess = cookieValue;
                        }
                        if (headerSess != null && !headerSess.isEmpty()) {
                            recorder.setSessionId(headerSess);
                            return;
                        }
                    }

                    return;

                } else {
                    // Without the UUID header, every response header is written as a "name:value"
                    // line. An entry with a null name, as URLConnection uses for the status line,
                    // is written as its value alone.
                    for (Iterator iterator2 = respHeaders.entrySet().iterator(); iterator2.hasNext(); ) {
                        Entry entry = (Entry) iterator2.next();
                        String headerName = (String) entry.getKey();
                        if (entry.getValue() != null) {
                            headerVal = Arrays.toString(((List) entry.getValue()).toArray());
                            headerVal = headerVal.substring(1, headerVal.length() - 1);
                        }
                        if (headerName != null) {
                            responseHeadersBuffer.append(headerName + ":" + headerVal + "\n");
                            // Timestamps from these headers override the given times; a
                            // Sent-Millis value of "1000" makes startTime 1000. A non-numeric
                            // value throws NumberFormatException.
                            if (headerName.equalsIgnoreCase(SENT_MILLIS_HEADER))
                                startTime = Long.valueOf(headerVal);

                            if (headerName.equalsIgnoreCase(RECEIVED_MILLIS_HEADER))
                                endTime = Long.valueOf(headerVal);
                        } else {
                            responseHeadersBuffer.append(headerVal + "\n");
                        }

                    }
                }
            }
            // A null buffer is passed when the response header map was null.
            record.setResponseHeaderText(responseHeadersBuffer);
            record.setStartTime(startTime);
            record.setEndTime(endTime);

            // Request headers are printed the same way as response headers, and a null map gives a
            // null buffer.
            if (requestHeaders == null)
                requestHeadersBuffer = null;
            else {
                for (Iterator iterator1 = requestHeaders.entrySet().iterator(); iterator1.hasNext(); ) {
                    Entry entry = (Entry) iterator1.next();
                    String headerName = (String) entry.getKey();
                    if (entry.getValue() != null) {
                        headerVal = Arrays.toString(((List) entry.getValue()).toArray());
                        headerVal = headerVal.substring(1, headerVal.length() - 1);
                    }
                    if (headerName != null) {
                        requestHeadersBuffer.append(headerName + ":" + headerVal + "\n");
                    } else {
                        requestHeadersBuffer.append(headerVal + "\n");
                    }

                }
            }
            record.setRequestHeaderText(requestHeadersBuffer);


            recorder.addRequest(record);
        } else {
            Log.e(LOG_TAG, "FoglightAPM is not ready");
        }
    }

    /**
     * Fallback screen detection for devices below API 14 with automatic screen recording on. Newer
     * devices use the lifecycle tracker that init registers.
     */
    private void recordPreviousScreen(long time) {
        if (!internalConfig.getEnableAutomaticAppScreenRecording())
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;
        // Without GET_TASKS permission no activity name is found and nothing is recorded.
        int hasGetTasksPerm = packageManager.checkPermission(Manifest.permission.GET_TASKS, appContext.getPackageName());

        String currentUrl = recorder.getUrl();
        String activityName = null;

        if (hasGetTasksPerm == PackageManager.PERMISSION_GRANTED) {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                //GET ACTIVITY NAME
                String actName = taskInfo.get(0).topActivity.getClassName();
                // Only the simple class name is kept: "com.example.MainActivity" gives
                // "MainActivity".
                String[] actNameParts = actName.split("\\.");
                activityName = actNameParts[actNameParts.length - 1];
            }
        }


        // A screen is flushed only when the recorder's current URL does not already contain this
        // activity name, so repeated requests from one activity do not open new screens. Its start
        // is set 100 ms before the given time so it comes before the request that triggered it.
        if ((activityName != null) && ((currentUrl == null) || !currentUrl.contains(activityName))) {

            String urlStr = "http://www." + appName + "/" + activityName;
            recorder.setRequestInfo(urlStr, Long.toString(time - 100), Long.valueOf(time - 100), activityName);
            flushSession();
        }

    }

    public void setUserName(String name) {
        recorder.setUsername(name);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void recordDeviceInfo() {
        // A device with no telephony radio is reported as a tablet.
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            recorder.setDeviceType("Tablet");

        else
            recorder.setDeviceType("Mobile Phone");

        recorder.setNetworkProvider(telephonyManager.getNetworkOperatorName());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        recorder.setScreenSize(width + "x" + height);

        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null) {
            recorder.setNetworkType(net.getTypeName());
            // When roaming, the SIM operator name is used unless it is empty, and then "Unknown"
            // stays. Otherwise the current network operator name is used. Network type and carrier
            // are skipped when there is no active network.
            String carrier = "Unknown";
            if (net.isRoaming()) {
                String roaming = telephonyManager.getSimOperatorName();
                if (roaming != null && !roaming.isEmpty())
                    carrier = roaming;
            } else
                carrier = telephonyManager.getNetworkOperatorName();

            recorder.setCarrier(carrier);
        }
        // -1 means unknown below API 16, where isActiveNetworkMetered is not available. Otherwise
        // the value is 1 for metered and 0 for not metered.
        int metered = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            metered = (cm.isActiveNetworkMetered()) ? 1 : 0;

        recorder.setMetered(metered);

    }

    /**
     * Resolves the app's label and version and passes them, with the access key, to the recorder.
     */
    private void sendAppInfo(String name, String accessKey, FoglightAPMConfig config) {
        String packageLabel = null;

        packageName = appContext.getPackageName();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            packageLabel = applicationInfo.loadLabel(packageManager).toString();

        } catch (PackageManager.NameNotFoundException e) {
            logError(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(LOG_TAG, "NameNotFoundException", e);
        }
        // A non-empty name given to init wins over the package label, and the label in turn falls
        // back to that name.
        if (name != null && !name.isEmpty())
            this.appName = name;
        else
            this.appName = packageLabel;
        if (packageLabel == null || packageLabel.isEmpty())
            packageLabel = this.appName;

        String version = config.getVersion();
        // Without a configured version, versionName and versionCode are joined with no separator:
        // "1.2" and 7 give "1.27".
        if (version == null && packageInfo != null) {

            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            version = versionName + Integer.toString(versionCode);


        }

        recorder.setAppInfo(this.appName, packageLabel, version, accessKey);
    }


}
