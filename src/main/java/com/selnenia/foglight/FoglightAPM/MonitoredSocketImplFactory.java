/*
 * Builds SocketImpl instances, either from another factory or by instantiating a given class, and
 * wraps each one in a MonitoredSocketImpl so its traffic is reported. Each constructor sets only
 * one of the two sources. When both are unset, the delegate factory is tried first and the class
 * second.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * SocketImplFactory that wraps each created SocketImpl in a MonitoredSocketImpl.
 */

public final class MonitoredSocketImplFactory implements SocketImplFactory {
    private static final String TAG = "FoglightAPM";
    /**
     * Used only when no delegate factory was given.
     */
    private Class implClass;
    private SocketImplFactory delegateFactory;

    @SuppressWarnings("unchecked")
    public MonitoredSocketImplFactory(Class implClass) {
        super();
        this.implClass = implClass;
    }

    public MonitoredSocketImplFactory(SocketImplFactory delegate) {
        this.delegateFactory = delegate;
        if (this.delegateFactory == null) {
            Log.e(TAG, "Object is null");
        } else {
            // This check creates one SocketImpl and throws it away, just to log when the delegate
            // factory yields null.
            if (this.delegateFactory.createSocketImpl() == null) {
                Log.e(TAG, "Object is null");
            }
        }
    }

    /**
     * Returns null when no delegate could be made, either because the factory returned null or
     * because instantiation failed.
     */
    public SocketImpl createSocketImpl() {
        SocketImpl delegate = null;
        if (this.delegateFactory != null) {
            delegate = this.delegateFactory.createSocketImpl();
        } else {
            try {
                // newInstance needs an accessible no-argument constructor; otherwise the exception
                // is logged and recorded, and null is returned.
                delegate = (SocketImpl) this.implClass.newInstance();
            } catch (InstantiationException e) {
                FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(TAG, "Exception", e);
            } catch (IllegalAccessException e) {
                FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
                Log.e(TAG, "Exception", e);
            }
        }
        SocketImpl subject = null;
        if (delegate != null) {
            subject = new MonitoredSocketImpl(delegate);
        }
        return subject;
    }
}
