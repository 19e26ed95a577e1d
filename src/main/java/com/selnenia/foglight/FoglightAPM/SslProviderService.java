/*
 * Wraps the platform's SSLContext services so that each SSLContext they create is handed back
 * inside SslContextDelegate. registerProvider finds the provider behind a TLS SSLContext, and for
 * each protocol name in protocolNames it builds a wrapper service and puts it into that provider
 * by reflection in place of the original. The wrapper copies every field of the original service,
 * and newInstance calls the original's creation logic through super before wrapping the result.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;

/**
 * Each instance holds the service it replaces, and every declared Provider.Service field copied
 * from that service.
 */
public final class SslProviderService extends Provider.Service {

    private static final String logTag = "FoglightAPM";

    private static final String[] protocolNames = {"Default", "SSL", "TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3"};

    private Provider.Service originalService;

    /**
     * The constructor passes null aliases and attributes; wrapService then copies the original's
     * field values over these.
     */
    private SslProviderService(Provider.Service originalService) {
        super(originalService.getProvider(),
                originalService.getType(),
                originalService.getAlgorithm(),
                originalService.getClassName(),
                null,
                null);
        this.originalService = originalService;
    }

    public static void registerProvider() {

        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e){
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
            Log.e(logTag, "NoSuchAlgorithmException", e);
        }

        // Without a TLS context or its provider there is nothing to wrap, and the method returns
        // before the loop.
        Provider provider = (context == null) ? null : context.getProvider();
        if (provider == null) return;

        for (int i = 0; i < protocolNames.length; i++) {

            Provider.Service originalService = provider.getService("SSLContext", protocolNames[i]);

            // The instanceof check skips services that are already wrappers, so calling
            // registerProvider twice does not wrap a wrapper.
            if (originalService != null && !(originalService instanceof SslProviderService)) {

                SslProviderService wrappedService = wrapService(originalService);
                Provider originalProvider = originalService.getProvider();

                if (wrappedService != null && originalProvider != null) {

                    try {
                        // putService is not public on Provider, so it is made accessible and
                        // invoked by reflection to put the wrapper into the provider.
                        Method privatePutServiceMethod = Provider.class.getDeclaredMethod("putService", Provider.Service.class);
                        privatePutServiceMethod.setAccessible(true);
                        privatePutServiceMethod.invoke(originalProvider, wrappedService);

                        // The temporary key is added and then removed in the same step, so it
                        // leaves no entry behind; the original service's legacy "type.algorithm"
                        // entry is removed as well.
                        String algoString = "SSLContext" + "." + "FogSSLAlgorithm";
                        originalProvider.put(algoString, originalService.getClassName());
                        originalProvider.remove(originalService.getType() + "." + originalService.getAlgorithm());
                        originalProvider.remove(algoString);

                    } catch (NoSuchMethodException e) {
                        FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
                        Log.e(logTag, "NoSuchMethodException", e);
                    } catch (IllegalArgumentException e) {
                        FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
                        Log.e(logTag, "IllegalArgumentException", e);
                    } catch (IllegalAccessException e) {
                        FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
                        Log.e(logTag, "IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
                        Log.e(logTag, "InvocationTargetException", e);
                    }
                }
            }
        }
    }

    private static SslProviderService wrapService(Provider.Service originalService) {

        SslProviderService wrappedService = new SslProviderService(originalService);

        try {
            // Copies every field declared on Provider.Service, including provider, class name,
            // aliases and attributes, so the wrapper reports the same data as the original. A
            // failure partway leaves later fields at their constructor values.
            Field[] fields = Provider.Service.class.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                fields[i].set(wrappedService, fields[i].get(originalService));
            }
        } catch (IllegalArgumentException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
            Log.e(logTag, "IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION,"Foglight error ",e);
            Log.e(logTag, "IllegalAccessException", e);
        }
        return wrappedService;
    }

    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {

        try {

            Object originalObject = super.newInstance(constructorParameter);
            Object wrappedObject = null;

            if (originalObject instanceof SSLContextSpi) {
                wrappedObject = new SslContextDelegate((SSLContextSpi) originalObject);
            }

            return wrappedObject;
        } catch (NoSuchAlgorithmException nsae) {
            throw nsae;
        }
    }
}
