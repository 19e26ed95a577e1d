/*
 * Serves a fixed JSON catalog from a local HTTP server and points the example activity at it. The
 * test runs the activity through resume and pause, so that a request and a screen are recorded. It
 * then keeps the JVM alive long enough for a periodic upload to post the batch. It asserts
 * nothing. Class setup installs the JDK's platform socket implementation and a crash handler that
 * only prints.
 */
package com.selnenia.foglight.example;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app on Robolectric, the device stand-in, against the upload server stand-in
 * (README). The app and its permissions come from example/AndroidManifest.xml, which the example
 * profile packs with aapt; the device's part is done here: the platform socket factory and a
 * default crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @BeforeClass
    public static void device() throws Exception {
        // createPlatformSocketImpl is a private JDK method reached by reflection.
        // Socket.setSocketImplFactory can succeed only once per JVM, and a second call throws.
        final Method platform = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
        platform.setAccessible(true);
        Socket.setSocketImplFactory(() -> {
            try {
                return (SocketImpl) platform.invoke(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Replaces any earlier default handler, so an uncaught exception on any thread is printed
        // instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer catalog = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        catalog.createContext("/catalog", exchange -> {
            byte[] body = "[\"tea\",\"coffee\"]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        catalog.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, "http://127.0.0.1:" + catalog.getAddress().getPort() + "/catalog?page=1");
        Robolectric.buildActivity(ExampleActivity.class, intent).setup().pause();
        System.out.println("example: waiting for the upload tick");
        // The only wait in the test. Ending sooner can stop the JVM before the upload thread has
        // sent anything.
        Thread.sleep(65000);
        catalog.stop(0);
    }
}
