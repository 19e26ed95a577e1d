/*
 * Wraps a delegate SSL socket so that exchanges over it can be reported as requests. Both stream
 * wrappers receive this socket. The setters hold one request's fields: method, path, host, request
 * headers, form body, status, version and response headers. flushRecord passes those fields to
 * recordHttpRequest and clears them, so a reused connection starts each request empty.
 * recordException reports early with the failure's class name. Requests whose path contains
 * archiverProxy are never tracked. Every method after getOutputStream forwards unchanged to the
 * delegate.
 */
package com.selnenia.foglight.FoglightAPM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;

/**
 * SSLSocket that forwards every call to the wrapped socket and reports the HTTPS requests made
 * over it, the SSL twin of MonitoredSocketImpl. Its streams parse the plain text above TLS and
 * hand the request and response to this socket.
 */
public class TracingSSLSocket extends SSLSocket {
    private final SSLSocket delegate;
    /**
     * Kept across getOutputStream calls, so repeated calls on the same underlying stream reuse one
     * wrapper and keep its parse state.
     */
    private HttpCaptureStream outputWrapper = null;
    private HttpResponseStreamParser inputWrapper = null;
    /**
     * True only from a startRequest for a non-archiverProxy path until the next flushRecord. While
     * it is false, recordException and flushRecord report nothing.
     */
    private boolean tracking = false;
    private String method;
    private String path;
    private String host;
    private String formBody;
    private Header[] requestHeaders;
    private Header[] responseHeaders;
    private String requestVersion;
    private int statusCode;
    /**
     * Wall-clock milliseconds. Zero means unset, which recordException uses to tell whether
     * setResponse already fixed the end.
     */
    private long startTime;
    private long endTime;
    /**
     * Class name of the failure that ended the request, or null when the request completed
     * normally.
     */
    private String errorClass;

    public TracingSSLSocket(SSLSocket delegate) {
        this.delegate = delegate;
    }

    /**
     * Begins a request. The agent's own uploads (paths containing "archiverProxy") are not
     * tracked.
     */
    public void startRequest(String method, String uri) {
        // This branch also cancels any request still being tracked without reporting it. That
        // request's fields remain until the next flushRecord clears them.
        if (uri.contains("archiverProxy")) {
            tracking = false;
            return;
        }
        this.method = method;
        this.path = uri;
        // The duration starts at this call. endTime stays zero until setResponse or
        // recordException sets it.
        this.startTime = System.currentTimeMillis();
        this.tracking = true;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setRequestHeaders(Header[] headers) {
        this.requestHeaders = headers;
    }

    /**
     * The form body of the request.
     */
    public void setFormBody(String formBody) {
        this.formBody = formBody;
    }

    public void setResponse(int status, String version) {
        this.statusCode = status;
        this.requestVersion = version;
        // The end time is taken when the status is set, so a reported duration runs from
        // startRequest to this call, not to flushRecord.
        this.endTime = System.currentTimeMillis();
    }

    public void setResponseHeaders(Header[] headers) {
        this.responseHeaders = headers;
    }

    public void recordException(Throwable e) {
        // Ignored outside a tracked request.
        if (!tracking)
            return;
        // An end time already set by setResponse is kept, so the duration still measures to the
        // response rather than to the failure.
        if (endTime == 0)
            endTime = System.currentTimeMillis();
        errorClass = e.getClass().getName();
        // Reports at once and clears. A later flushRecord for the same request finds tracking
        // false and does nothing.
        flushRecord();
    }

    /**
     * Reports the tracked request once, then clears it. Response headers carry the HTTP version
     * as "Request Version", as MonitoredSocketImpl reports them.
     */
    public synchronized void flushRecord() {
        // synchronized, and tracking is set false inside the lock, so concurrent flushRecord calls
        // report a request at most once. The fields below are cleared whether or not anything was
        // reported.
        if (tracking) {
            Map<String, List<String>> responseMap = null;
            if (responseHeaders != null) {
                // Keys are case-insensitive, so Content-Type and content-type collapse into one
                // entry and the later header wins. Request headers go into a HashMap and keep
                // both.
                responseMap = toMap(responseHeaders, new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER));
                if (requestVersion != null) {
                    List<String> version = new ArrayList<String>();
                    version.add(requestVersion);
                    // Added only when response headers exist. A response with a version but no
                    // headers reports a null map.
                    responseMap.put("Request Version", version);
                }
            }
            Map<String, List<String>> requestMap = (requestHeaders == null) ? null
                    : toMap(requestHeaders, new HashMap<String, List<String>>());
            // Remote address of the delegate, or null when it is not connected, in which case no
            // address is reported.
            InetAddress address = getInetAddress();
            FoglightAPM.recordHttpRequest(startTime, endTime, method, "https://" + host + path, formBody,
                    requestMap, statusCode, responseMap, address == null ? null : address.getHostAddress(), errorClass);
        }
        // Clearing every per-request field keeps values from one request out of the next on a
        // reused connection. host is not cleared and carries over.
        tracking = false;
        method = null;
        path = null;
        formBody = null;
        requestHeaders = null;
        responseHeaders = null;
        requestVersion = null;
        statusCode = 0;
        startTime = 0;
        endTime = 0;
        errorClass = null;
    }

    /**
     * Puts each header in the map as a one-value list; a null entry ends the array.
     */
    private static Map<String, List<String>> toMap(Header[] headers, Map<String, List<String>> map) {
        // Duplicate names keep only the last value. For example, two Set-Cookie headers a and b
        // leave just [b].
        for (Header header : headers) {
            if (header == null)
                break;
            List<String> list = new ArrayList<String>();
            list.add(header.getValue());
            map.put(header.getName(), list);
        }
        return map;
    }

    /**
     * Either stream may not have been handed out yet, so both resets allow a missing wrapper.
     */
    public void resetInputStream() {
        if (inputWrapper != null)
            inputWrapper.resetDone();
    }

    public void resetOutputStream() {
        if (outputWrapper != null)
            outputWrapper.resumeCapture();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream src = delegate.getInputStream();
        // If the delegate returns the same stream again, the existing wrapper is reset and reused
        // so its state stays with that stream. Otherwise a new wrapper replaces it.
        if (inputWrapper != null && inputWrapper.isWrapping(src)) {
            inputWrapper.resetDone();
        } else {
            inputWrapper = new HttpResponseStreamParser(this, src);
        }
        return inputWrapper;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream src = delegate.getOutputStream();
        // Mirrors getInputStream, but resumes capture on the existing wrapper instead of resetting
        // it.
        if (outputWrapper != null && outputWrapper.isWrapping(src)) {
            outputWrapper.resumeCapture();
        } else {
            outputWrapper = new HttpCaptureStream(this, src);
        }
        return outputWrapper;
    }

    // Everything below forwards to the wrapped socket.

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // None of the forwarding methods report anything. In particular close only closes the
        // delegate and does not call flushRecord.
        delegate.connect(endpoint);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        delegate.connect(endpoint, timeout);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        delegate.bind(bindpoint);
    }

    @Override
    public void startHandshake() throws IOException {
        delegate.startHandshake();
    }

    @Override
    public SSLSession getSession() {
        return delegate.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return delegate.getHandshakeSession();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return delegate.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        delegate.setSSLParameters(params);
    }

    @Override
    public String getApplicationProtocol() {
        return delegate.getApplicationProtocol();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return delegate.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        delegate.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return delegate.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return delegate.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        delegate.setEnabledProtocols(protocols);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    @Override
    public InetAddress getInetAddress() {
        // Also read by flushRecord for the reported remote address.
        return delegate.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return delegate.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return delegate.getChannel();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return delegate.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        delegate.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return delegate.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        delegate.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        delegate.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return delegate.getOOBInline();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        delegate.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return delegate.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        delegate.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return delegate.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        delegate.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return delegate.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        delegate.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return delegate.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        delegate.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return delegate.getReuseAddress();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isBound() {
        return delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return delegate.isOutputShutdown();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
