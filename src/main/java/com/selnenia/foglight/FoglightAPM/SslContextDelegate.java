/*
 * Implements SSLContextSpi by forwarding each engine call to a wrapped SSLContextSpi through
 * reflection, because those methods are protected and cannot be called on another object from this
 * package. A static table holds the seven engine methods at indexes 0 to 6 and makes them
 * accessible. Each override passes its index and arguments to invokeDelegate and casts the result.
 * The one change to any result is that the plain socket factory is returned inside a
 * TracingSSLSocketFactory.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslContextDelegate extends SSLContextSpi {
	
    private SSLContextSpi delegate;
    
    private static final String LOG_TAG = "FoglightAPM";
    
    /**
     * Indexed by invokeDelegate's id, so the order set in the static block must match the id each
     * override passes.
     */
    private static Method[] methods;

    public SslContextDelegate(SSLContextSpi delegate) {
    	this.delegate = delegate;
    }
    
    @Override
    protected SSLEngine engineCreateSSLEngine() {
    	SSLEngine engine = null;
    	// A KeyManagementException from the delegate yields null here; only engineInit lets it
    	// propagate.
    	try {
    		engine = (SSLEngine) invokeDelegate(0);
    	} catch (KeyManagementException e) {
    	}    	
    	return engine;
    }
    
    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
    	SSLEngine engine = null;
    	try {
    		// The varargs call boxes port to an Integer, and Method.invoke unboxes it for the int
    		// parameter.
    		engine = (SSLEngine) invokeDelegate(1, host, port);
    	} catch (KeyManagementException e) {
    	} 
    	return engine;
    }    
    
    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
    	SSLSessionContext context = null;
    	try {
    		context = (SSLSessionContext) invokeDelegate(2);
    	} catch (KeyManagementException e) {
    	}     	
    	return context;
    }
    
	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
    	SSLSessionContext context = null;
    	try {
    		context = (SSLSessionContext) invokeDelegate(3);
    	} catch (KeyManagementException e) {
    	}     	
    	return context;
	}

	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
    	SSLServerSocketFactory ssf = null;
    	try {
    		ssf = (SSLServerSocketFactory) invokeDelegate(4);
    	} catch (KeyManagementException e) {
    	}     	
    	return ssf;		
	}

	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
		SSLSocketFactory result = null;
    	try {
    		result = (SSLSocketFactory) invokeDelegate(5);
    		// Callers receive the TracingSSLSocketFactory wrapper instead of the delegate's
    		// factory; a null factory is passed through unwrapped.
    		if (result != null) {
    			result = new TracingSSLSocketFactory(result);
    		}
    	} catch (KeyManagementException e) {
    	}    		
    	return result;
	}

	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm,
			SecureRandom sr) throws KeyManagementException {
    	// Unlike the other overrides, this one propagates KeyManagementException to the caller.
    	try {
    		invokeDelegate(6, km, tm, sr);
    	} catch (KeyManagementException e) {
    		throw e;
    	}     			
	}

	/**
	 * Returns the delegate's result. It returns null when reflection fails or when the delegate
	 * throws a checked exception other than KeyManagementException. Reflection failures are also
	 * recorded through FoglightAPM.
	 */
	private Object invokeDelegate(int id, Object... args) throws KeyManagementException {
		Object result = null;
		try {
			result = methods[id].invoke(delegate, args);
		} catch (IllegalArgumentException e) {
			FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
			Log.e(LOG_TAG, "IllegalArgumentException", e);
		} catch (IllegalAccessException e) {
			FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
			Log.e(LOG_TAG, "IllegalArgumentException", e);
		} catch (InvocationTargetException e) {
			// This wraps whatever the delegate threw. KeyManagementException and unchecked
			// exceptions are unwrapped and rethrown, as the wrapped context would throw them.
			if (e.getTargetException() instanceof KeyManagementException) {
				throw ((KeyManagementException) e.getTargetException());
			}
			if (e.getTargetException() instanceof RuntimeException) {
				throw ((RuntimeException) e.getTargetException());
			}
		}     				
		return result;
	}
	
	static {
		// getDeclaredMethod on SSLContextSpi finds the protected engine methods, which getMethod
		// would not, and setAccessible lets them be invoked on the delegate.
		methods = new Method[7];
		Class<SSLContextSpi> clazz = SSLContextSpi.class;
		try {
			methods[0] = clazz.getDeclaredMethod("engineCreateSSLEngine");
			methods[1] = clazz.getDeclaredMethod("engineCreateSSLEngine", String.class, int.class);
			methods[2] = clazz.getDeclaredMethod("engineGetClientSessionContext");
			methods[3] = clazz.getDeclaredMethod("engineGetServerSessionContext");
			methods[4] = clazz.getDeclaredMethod("engineGetServerSocketFactory");
			methods[5] = clazz.getDeclaredMethod("engineGetSocketFactory");
			methods[6] = clazz.getDeclaredMethod("engineInit", KeyManager[].class, TrustManager[].class, SecureRandom.class);
			for (int i = 0; i < methods.length; i++) {
				if (methods[i] != null) {
					methods[i].setAccessible(true);
				}
			}
		} catch (NoSuchMethodException e) {
			FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "Foglight error ", e);
			Log.e(LOG_TAG, "NoSuchMethodException", e);
		}
	}							
}
