/*
 * Wraps a SocketImpl so that each socket operation is passed by reflection to the wrapped
 * instance, while the HTTP exchange carried over it is gathered and reported. The static block
 * looks up SocketImpl's protected fields and methods once. invokeSuper copies this wrapper's
 * address, fd, localport and port into the delegate before each call and copies them back
 * afterwards, so both objects agree. The streams handed out are wrapped in HttpCaptureStream and
 * HttpResponseStreamParser, and per-request data arrives through beginRequest and the setters.
 * close() and recordError() call report(), which builds the URL and header maps, sends one record
 * and clears the per-request state.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;

/**
 * SocketImpl that delegates to another SocketImpl and reports the HTTP requests made over it.
 */

public final class MonitoredSocketImpl extends SocketImpl {
    private static final String TAG = "FoglightAPM";
    /**
     * Slots hold address, fd, localport and port in that order; invokeSuper and syncFields read
     * them by these fixed indexes.
     */
    private static Field[] reflectedFields = new Field[4];
    /**
     * Each wrapper method passes the index of its own entry to invokeSuper, so the order of the
     * lookups below must not change.
     */
    private static Method[] reflectedMethods = new Method[20];

    static {
        Class socketImplClass = SocketImpl.class;
        try {
            reflectedFields[0] = socketImplClass.getDeclaredField("address");
            reflectedFields[1] = socketImplClass.getDeclaredField("fd");
            reflectedFields[2] = socketImplClass.getDeclaredField("localport");
            reflectedFields[3] = socketImplClass.getDeclaredField("port");

            // The null checks matter when a lookup fails part way: the exception skips the
            // remaining assignments, and those slots stay null.
            for (int i = 0; i < reflectedFields.length; i++) {
                if (reflectedFields[i] != null) {
                    reflectedFields[i].setAccessible(true);
                }
            }
            reflectedMethods[0] = socketImplClass.getDeclaredMethod("accept", SocketImpl.class);
            reflectedMethods[1] = socketImplClass.getDeclaredMethod("available");
            reflectedMethods[2] = socketImplClass.getDeclaredMethod("bind", InetAddress.class, int.class);
            reflectedMethods[3] = socketImplClass.getDeclaredMethod("close");
            reflectedMethods[4] = socketImplClass.getDeclaredMethod("connect", String.class, int.class);
            reflectedMethods[5] = socketImplClass.getDeclaredMethod("connect", InetAddress.class, int.class);
            reflectedMethods[6] = socketImplClass.getDeclaredMethod("connect", SocketAddress.class, int.class);
            reflectedMethods[7] = socketImplClass.getDeclaredMethod("create", boolean.class);
            reflectedMethods[8] = socketImplClass.getDeclaredMethod("getFileDescriptor");
            reflectedMethods[9] = socketImplClass.getDeclaredMethod("getInetAddress");
            reflectedMethods[10] = socketImplClass.getDeclaredMethod("getInputStream");
            reflectedMethods[11] = socketImplClass.getDeclaredMethod("getLocalPort");
            reflectedMethods[12] = socketImplClass.getDeclaredMethod("getOutputStream");
            reflectedMethods[13] = socketImplClass.getDeclaredMethod("getPort");
            reflectedMethods[14] = socketImplClass.getDeclaredMethod("listen", int.class);
            reflectedMethods[15] = socketImplClass.getDeclaredMethod("sendUrgentData", int.class);
            reflectedMethods[16] = socketImplClass.getDeclaredMethod("setPerformancePreferences", int.class, int.class, int.class);
            reflectedMethods[17] = socketImplClass.getDeclaredMethod("shutdownInput");
            reflectedMethods[18] = socketImplClass.getDeclaredMethod("shutdownOutput");
            reflectedMethods[19] = socketImplClass.getDeclaredMethod("supportsUrgentData");

            for (int i = 0; i < reflectedMethods.length; i++) {
                if (reflectedMethods[i] != null) {
                    reflectedMethods[i].setAccessible(true);
                }
            }

        } catch (NoSuchFieldException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);
        } catch (NoSuchMethodException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);
        }
    }

    //The socket implementation it delegates to.
    private SocketImpl delegate;
    private HttpCaptureStream outputWrapper = null;
    private HttpResponseStreamParser inputWrapper = null;
    //a socket cannot get information about the request it is associated with, so some information is set externally
    private String method;
    private String requestUrl;
    private String formBody;
    private Header[] requestHeaders;
    private Header[] responseHeaders;
    private String requestVersion;
    private boolean tracking = false;
    private long startTime;
    private int statusCode;
    private long endTime;
    private String errorClass;
    private String host;
    private String path;

    /**
     * Construct a wrapper using an existing SocketImpl as a delegate.
     *
     * @param delegate the socket implementation to delegate to
     */

    public MonitoredSocketImpl(SocketImpl delegate) {
        this.delegate = delegate;
        syncFields();
    }

    /**
     * Copies the delegate's four protected fields into the copies this class inherits. The
     * constructor runs it so these values are correct before any call.
     */
    private void syncFields() {
        try {
            this.address = (InetAddress) reflectedFields[0].get(this.delegate);
            this.fd = (FileDescriptor) reflectedFields[1].get(this.delegate);
            this.localport = reflectedFields[2].getInt(this.delegate);
            this.port = reflectedFields[3].getInt(this.delegate);
        } catch (IllegalArgumentException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);
        } catch (IllegalAccessException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);
        }
    }

    /**
     * Runs the reflected method at the given index on the delegate and returns its result, boxed
     * for primitives, or null for void methods.
     */
    private Object invokeSuper(int index, Object... params) throws IOException {
        // Make sure the address, fd, localport, and port values are set
        try {
            this.reflectedFields[0].set(this.delegate, this.address);
            this.reflectedFields[1].set(this.delegate, this.fd);
            this.reflectedFields[2].setInt(this.delegate, this.localport);
            this.reflectedFields[3].setInt(this.delegate, this.port);
        } catch (IllegalArgumentException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);

        } catch (IllegalAccessException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
            Log.e(TAG, "S Exception", e);

        }

        Object result = null;
        try {
            result = this.reflectedMethods[index].invoke(this.delegate, params);
        } catch (IllegalArgumentException e1) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e1);
            Log.e(TAG, "S Exception", e1);
        } catch (IllegalAccessException e1) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e1);
            Log.e(TAG, "S Exception", e1);

        } catch (InvocationTargetException e1) {
            // Only an IOException from the delegate reaches the caller. Any other cause is
            // dropped, and the result stays null.
            if (e1.getTargetException() instanceof IOException) {
                throw (IOException) e1.getTargetException();
            }
        }
        // The delegate may have changed its fields during the call, for example port after
        // connect, so they are copied back before returning.
        syncFields();
        return result;
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so a checked IOException can be
        // thrown from a method that does not declare it. The return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Options are public SocketOptions methods, so they are called directly rather than through
     * reflection.
     */
    public Object getOption(int i) throws SocketException {
        return this.delegate.getOption(i);
    }

    public void setOption(int i, Object o) throws SocketException {
        this.delegate.setOption(i, o);
    }

    /**
     * Each failing operation goes to recordError first and is then rethrown, so the error is
     * reported and the caller still sees it.
     */
    public void accept(SocketImpl s) throws IOException {
        try {
            this.invokeSuper(0, s);
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public int available() throws IOException {
        try {
            return (Integer) this.invokeSuper(1);
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void bind(InetAddress i, int s) throws IOException {
        try {
            this.invokeSuper(2, i, Integer.valueOf(s));
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    /**
     * report() runs whether or not close succeeds. A close failure is not passed to recordError,
     * so it sets no error class.
     */
    public void close() throws IOException {
        try {
            this.invokeSuper(3);
            this.report();
        } catch (final IOException e) {
            this.report();
            throw e;
        }
    }

    public void connect(String s, int i) throws IOException {
        try {
            this.invokeSuper(4, s, Integer.valueOf(i));
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void connect(InetAddress i, int s) throws IOException {
        try {
            this.invokeSuper(5, i, Integer.valueOf(s));
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void connect(SocketAddress s, int i) throws IOException {
        try {
            this.invokeSuper(6, s, Integer.valueOf(i));
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void create(boolean stream) throws IOException {
        try {
            this.invokeSuper(7, stream);
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    /**
     * Getters that cannot declare IOException return a neutral value on failure: null here, -1 for
     * the ports and false for supportsUrgentData.
     */
    public FileDescriptor getFileDescriptor() {
        try {
            return (FileDescriptor) this.invokeSuper(8);
        } catch (final IOException e) {
            return null;
        }

    }

    public InetAddress getInetAddress() {
        try {
            return (InetAddress) this.invokeSuper(9);
        } catch (final IOException e) {
            return null;
        }
    }


    public InputStream getInputStream() throws IOException {
        try {
            InputStream src = (InputStream) this.invokeSuper(10);
            if (src == null) {
                return src;
            } else if (this.inputWrapper != null && inputWrapper.isWrapping(src)) { //returning the same stream, reuse the wrapper
                this.inputWrapper.resetDone();
                return this.inputWrapper;
            } else {
                this.inputWrapper = new HttpResponseStreamParser(this, src);
                return this.inputWrapper;
            }
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public int getLocalPort() {
        try {
            return (Integer) this.invokeSuper(11);
        } catch (final IOException e) {
            return -1;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            OutputStream src = (OutputStream) this.invokeSuper(12);
            if (src == null) return src;
            else if (this.outputWrapper != null && this.outputWrapper.isWrapping(src)) {
                // The same reuse rule applies to output: capture resumes on the existing wrapper
                // when it already wraps this stream.
                this.outputWrapper.resumeCapture();
                return this.outputWrapper;
            } else {
                this.outputWrapper = new HttpCaptureStream(this, src);
                return this.outputWrapper;
            }
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public int getPort() {
        try {
            return (Integer) this.invokeSuper(13);
        } catch (final IOException e) {
            return -1;
        }
    }

    public void listen(int backlog) throws IOException {
        try {
            this.invokeSuper(14, backlog);
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void sendUrgentData(int value) throws IOException {
        try {
            this.invokeSuper(15, value);
        } catch (final IOException e) {
            this.recordError(e);
            throw e;
        }
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        try {
            this.invokeSuper(16, connectionTime, latency, bandwidth);
        } catch (final IOException e) {
            return;

        }
    }

    public void shutdownInput() {
        try {
            this.invokeSuper(17);
        } catch (final IOException e) {
            // This override declares no checked exception, so an IOException from the delegate is
            // rethrown unchecked rather than swallowed.
            throw sneakyThrow(e);
        }
    }

    public void shutdownOutput() {
        try {
            this.invokeSuper(18);
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean supportsUrgentData() {
        try {
            return (Boolean) this.invokeSuper(19);
        } catch (final IOException e) {
            return (false);
        }
    }

    /**
     * Identity-related methods answer from the wrapped instance, not from the wrapper.
     */
    public String toString() {
        return this.delegate.toString();
    }

    public boolean equals(Object other) {
        return this.delegate.equals(other);
    }

    public int hashCode() {
        return this.delegate.hashCode();
    }

    /**
     * Initialize the current request. This must be called before the current socket can report anything
     * @param method request method
     * @param path request path
     */

    public void beginRequest(String method, String path) {
 		// path must not be null. Requests whose path contains "archiverProxy" leave tracking false,
 		// so report() discards them and recordError ignores them.
 		if(path.contains("archiverProxy")){
 			// The path is still stored when tracking is turned off. recordError checks it for the
 			// same marker, so errors on such requests are ignored too.
 			this.path = path;
            tracking = false;
 			
 		}
 		else{
 		
        this.method = method;
        this.path = path;
        // The request duration sent by report() is endTime, set in setResponseStatus, minus this
        // start time.
        this.startTime = System.currentTimeMillis();
        // report() records a request only while tracking is true, even when no error occurred.
        this.tracking = true;
        }
    }

    /**
     * The form body of the request.
     */
    public void setFormBody(String formBody) {
        this.formBody = formBody;
    }

    /**
     * List of headers to write with the request
     */
    public void setRequestHeaders(Header[] headers) {
        this.requestHeaders = headers;
    }

    /**
     * Host of the request; builds the request URL from it and the request path
     */
    public void setHost(String host) {
        String prefix = null;
        if (host != null) {
            this.host = host;
            int length = this.host.length();
            if (this.path != null && !this.path.isEmpty()) {
                // The prefix holds the scheme ("http://" or "https://") and the host.
                if (this.path.length() >= length + 7) {
                    prefix = this.path.substring(0, Math.min(this.path.length(), length + 8));
                } else if (this.path.length() >= length) {
                    // A path at least as long as the host, but too short to hold a scheme as well,
                    // is tested for starting with the bare host. "example.com:443/x" (17 chars)
                    // yields "example.com".
                    prefix = this.path.substring(0, length);
                }
            } else {
                // With an empty path there is no prefix to test, so the URL is the scheme, the
                // host and the path.
                this.requestUrl = "http://" + this.host + this.path;
            }

            if (prefix != null && prefix.contains(host)) {

                // A path that already starts with the host and names port 443 is treated as HTTPS.
                // A scheme is prefixed only when the path lacks one.
                if (this.path.contains(":443")) {
                    if (prefix.contains("http://") || prefix.contains("https://"))
                        this.requestUrl = this.path;
                    else
                        this.requestUrl = "https://" + this.path;
                } else if (prefix.contains("://")) {
                    this.requestUrl = this.path;
                } else this.requestUrl = "http://" + this.path;
            } else this.requestUrl = "http://" + this.host + this.path;
        }
    }


    /**
     * HTTP Response Code, and Request Version(eg: HTTP/1.1)
     */
    public void setResponseStatus(int status, String version) {
        // A statusCode of 0 means no status was set yet. report() relies on this to decide whether
        // to ask the input parser for headers.
        this.statusCode = status;
        this.requestVersion = version;
        this.endTime = System.currentTimeMillis();
    }

    /**
     * Headers returned by the server for the request
     */
    public void setResponseHeaders(Header[] headers) {
        this.responseHeaders = headers;
    }

    /**
     * Reports the current request with the exception's class name. It does nothing when the
     * agent's internal config is inactive or the path contains "archiverProxy".
     */
    public void recordError(Throwable e) {
       if(!FoglightAgent.getInstance().getInternalConfig().active){
    	  return;  
       }
    	if(path!=null){
    		if(path.contains("archiverProxy")){
                return;
    		}
    }	
        Log.e(TAG, "S Exception", e);
        // Setting tracking here makes report() send a record even when beginRequest never ran, for
        // example on a failed connect.
        this.tracking=true;
        // Missing times are filled with the current time, so an error with no request gives a
        // duration near 0 instead of a time measured from 0.
        if (this.startTime == 0) startTime = System.currentTimeMillis();
        if (this.endTime == 0) endTime = System.currentTimeMillis();
        this.errorClass = e.getClass().getName();
        this.report();
    }

    /**
     * Synchronized because the socket wrapper and its stream wrappers can both trigger a report.
     * Each call ends in resetState, so one request is sent at most once.
     */
    public synchronized void report() {
        if (!this.tracking) {
            this.resetState();
            return;
        }

        // When no request line has been set through beginRequest, the output wrapper is asked to
        // parse what it has captured so far.
        if (this.method == null && this.outputWrapper != null)
            this.outputWrapper.parseHeaders(); //parse the current headers in the output wrapper
        if (this.statusCode == 0 && this.inputWrapper != null) //parse the current headers in the input wrapper
            this.inputWrapper.parseHeaders(); 

        InetAddress a = this.getInetAddress();
        if (this.requestUrl == null) {
            // Without a URL and without a usable peer address there is nothing to report. Only the
            // error class, if any, is recorded as a message.
            if (a == null || a.toString().contains("0.0.0.0")) {

                if (this.errorClass != null)
                    FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, this.errorClass, null);

                this.resetState();
                return;
            }
            int port = this.getPort();
            if (port == 80 || port == 8080)
                this.requestUrl = "http://" + a.getHostName();
            else
                this.requestUrl = "https://" + a.getHostName();

            if (this.path != null) {
                this.requestUrl += this.path;

            }
        }

        Map<String, List<String>> reqHM = null;
        Map<String, List<String>> hm = null;

        if (this.requestHeaders == null)
            reqHM = null;

        else {
            reqHM = new HashMap<String, List<String>>();
            // Entries are read up to the first null. Each name maps to a one-element list, so a
            // repeated header name keeps only its last value.
            for (int i = 0; i < this.requestHeaders.length; i++) {
                if (this.requestHeaders[i] == null)
                    break;
                List<String> list = new ArrayList<String>();
                String value = requestHeaders[i].getValue();
                String key = requestHeaders[i].getName();
                list.add(value);
                reqHM.put(key, list);
            }
        }


        // Response header names are matched case-insensitively, so "Content-Type" and
        // "content-type" share a single entry.
        hm = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        if (this.requestVersion != null) {
            List<String> version = new ArrayList<String>();
            version.add(this.requestVersion);
            hm.put("Request Version", version);
        }

        // When no response headers were set, null is sent, and the "Request Version" entry added
        // above is not sent.
        if (this.responseHeaders == null)
            hm = null;
        else {
            for (int i = 0; i < this.responseHeaders.length; i++) {
                if (this.responseHeaders[i] == null)
                    break;

                List<String> list = new ArrayList<String>();
                String value = responseHeaders[i].getValue();
                String key = responseHeaders[i].getName();
                list.add(value);
                hm.put(key, list);
            }
        }

        // The peer's numeric address is sent when known, otherwise null.
        FoglightAPM.recordHttpRequest(this.startTime, this.endTime, this.method, this.requestUrl, this.formBody, reqHM, this.statusCode, hm, a == null ? null : a.getHostAddress(), errorClass);

        this.resetState();
    }

    /**
     * Clears only per-request data. Host, path and the stream wrappers are kept for the next
     * request on this socket.
     */
    private void resetState() {
        this.tracking = false;
        this.method = null;
        this.requestUrl = null;
        this.formBody = null;
        this.requestHeaders = null;
        this.statusCode = 0;
        this.responseHeaders = null;
        this.startTime = 0;
        this.endTime = 0;
        this.errorClass = null;
        this.requestVersion = null;
    }

    public boolean isTracking() {
        return tracking;
    }


    /**
     * Requires getInputStream to have created a wrapper first; otherwise inputWrapper is null.
     */
    public void resetInputStream() {
        this.inputWrapper.resetDone();


    }

    /**
     * Requires getOutputStream to have created a wrapper first.
     */
    public void resetOutputStream() {
        this.outputWrapper.resumeCapture();
    }
}
