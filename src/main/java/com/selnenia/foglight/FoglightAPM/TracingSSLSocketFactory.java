/*
 * Asks the delegate factory for every socket, including sockets layered over an existing
 * connection, and returns it wrapped in a tracing socket. Cipher-suite queries pass straight
 * through.
 */
package com.selnenia.foglight.FoglightAPM;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that asks the wrapped factory for every socket and returns it wrapped in a
 * TracingSSLSocket, so that the HTTPS requests made over it are reported.
 */
public class TracingSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public TracingSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Only SSLSocket results are wrapped. Anything else the delegate returns is handed back as is
     * and is never traced.
     */
    private Socket wrap(Socket socket) {
        if (socket instanceof SSLSocket)
            return new TracingSSLSocket((SSLSocket) socket);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected here. The wrapper forwards the later connect to the delegate,
        // so tracing still applies.
        return wrap(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layered over the existing socket s. autoClose is passed on, so when it is true, closing
        // the wrapper closes s as well.
        return wrap(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(Socket s, InputStream consumed, boolean autoClose) throws IOException {
        // consumed holds bytes already read from s and reaches the delegate unchanged.
        return wrap(delegate.createSocket(s, consumed, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrap(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrap(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrap(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap(delegate.createSocket(address, port, localAddress, localPort));
    }
}
