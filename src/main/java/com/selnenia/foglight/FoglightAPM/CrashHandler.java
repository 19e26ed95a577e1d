/*
 * Records an uncaught exception as a crash message, then holds the crashing thread until the hit
 * reporter counts down a latch, waits five seconds more, and finally passes the exception to the
 * handler it was built with. Any failure while recording is only logged.
 */
package com.selnenia.foglight.FoglightAPM;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "FoglightAPM";
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            FoglightAPM.recordMessage(FogConstants.ERROR_CRASH, null, e);

            // attempt to upload the crash Hit, wait for the upload and then 5 more seconds
            CountDownLatch latch = new CountDownLatch(1);
            HitReporter.getInstance().setUploadLatch(latch);
            try {
                // Returns only once the latch handed to HitReporter is counted down or this thread
                // is interrupted.
                latch.await();
            } catch (InterruptedException e1) {
                ;
            } try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                ;
            }
        } catch (Throwable ex) {
            Log.e(TAG, "FoglightAPM Error", ex);
        } finally {
            // Sits in finally so the wrapped handler receives the original exception even when
            // recording or waiting throws.
            defaultHandler.uncaughtException(t, e);
        }
    }

}
