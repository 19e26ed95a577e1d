/*
 * Shared helper for the agent tests. start clears the agent's static instances by reflection, sets
 * the permissions the package requests and installs a crash recorder. It then initializes the
 * agent and drains the batch. hits reads and empties the reporter's in-memory batch. tick
 * interrupts the upload thread. received polls the file named by the stub.archive system property.
 * network sends the connectivity broadcast and runs the main looper.
 */
package com.selnenia.foglight.FoglightAPM;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device and the app's host part for the tests: the permissions the app declares, the
 * platform socket factory, a default crash handler. The agent's singletons outlive one test, so
 * each start clears them and stops the previous upload thread first.
 */
final class Device {
    static final String APP = "TestApp";
    static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};
    /**
     * The last exception seen by the handler that start installs. It is volatile because that
     * handler may run on any thread.
     */
    static volatile Throwable crashSeen;

    static {
        try {
            // Runs once per class load. If a factory is already set in this JVM,
            // setSocketImplFactory throws and the catch keeps the existing one.
            Method platform = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
            platform.setAccessible(true);
            Socket.setSocketImplFactory(() -> {
                try {
                    return (SocketImpl) platform.invoke(null, false);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception alreadySet) {
            // JVM-wide and set once.
        }
    }

    static Application start(FoglightAPMConfig config, String... permissions) throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the permissions the package requests, so each test chooses what the agent finds
        // at initialize.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = permissions;
        crashSeen = null;
        // Set before initialize, which installs its own handler over this one, as the tests check
        // with instanceof CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashSeen = e);
        FoglightAPM.initialize(app, APP, "key", config);
        // Discarding what initialize batched leaves the test's later hits() calls with only the
        // test's own hits.
        hits(); // the JDK host's own start-up messages
        return app;
    }

    static Application start() throws Exception {
        return start(new FoglightAPMConfig(), PERMISSIONS);
    }

    static void reset() throws Exception {
        // The previous reporter's running flag is cleared and its bufferLength zeroed, and its
        // upload thread is interrupted. A thread from an earlier test is therefore told to stop
        // before new singletons are made.
        HitReporter old = (HitReporter) clear(HitReporter.class, "instance");
        if (old != null) {
            old.running = false;
            old.bufferLength = 0;
            Thread thread = uploadThread(old);
            if (thread != null)
                thread.interrupt();
        }
        clear(FoglightAPM.class, "fogInstance");
        clear(FoglightAgent.class, "instance");
        clear(FoglightAgent.class, "appContext");
        clear(ApmReporter.class, "instance");
        clear(NetworkMonitor.class, "instance");
    }

    /**
     * Reads a static field, nulls it and returns the old value. An unknown name throws
     * NoSuchFieldException, which fails the test.
     */
    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    static UploadThread uploadThread(HitReporter owner) {
        // Scans every live thread for the UploadThread whose owner is this reporter, and returns
        // null once that thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof UploadThread && ((UploadThread) thread).owner == owner)
                return (UploadThread) thread;
        return null;
    }

    /** The next upload tick, without waiting out the interval. */
    static void tick() {
        // Throws NullPointerException if the current reporter has no live upload thread.
        uploadThread(HitReporter.getInstance()).interrupt();
    }

    /** The hitProperties of the hits batched since the last call, taken out of the batch. */
    static List<JSONObject> hits() throws Exception {
        HitReporter reporter = HitReporter.getInstance();
        String batch;
        // Under the reporter's lock, the text is taken and the buffer reset to its opening "[\n"
        // with zero length, leaving an empty batch behind.
        synchronized (reporter) {
            batch = reporter.hitBuffer.toString().trim();
            reporter.hitBuffer.setLength(0);
            reporter.hitBuffer.append("[\n");
            reporter.bufferLength = 0;
        }
        // Each hit ends with a comma. For example, "[\n{a}," becomes "[\n{a}" and then "[\n{a}]".
        // An empty batch trims to "[" and parses as "[]".
        if (batch.endsWith(","))
            batch = batch.substring(0, batch.length() - 1);
        // Android's org.json, unlike Maven's, refuses a comma before a closing brace.
        return properties(new JSONArray(batch + "]"));
    }

    private static List<JSONObject> properties(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i).getJSONObject("hitProperties"));
        return list;
    }

    /** The one hit whose property has this value. */
    static JSONObject hit(List<JSONObject> hits, String property, String value) {
        JSONObject found = null;
        for (JSONObject hit : hits) {
            if (value.equals(hit.optString(property))) {
                if (found != null)
                    fail("two hits with " + property + "=" + value);
                found = hit;
            }
        }
        if (found == null)
            fail("no hit with " + property + "=" + value + " in " + hits);
        return found;
    }

    /** The hits that the upload server stand-in has received whose text holds marker, waiting up to 15 s. */
    static List<JSONObject> received(String marker) throws Exception {
        File archive = new File(System.getProperty("stub.archive"));
        List<JSONObject> found = new ArrayList<>();
        // Polls up to 150 times, 100 ms apart, and stops at the first poll that finds a match.
        // Only lines that end in "]" are parsed.
        for (int wait = 0; wait < 150 && found.isEmpty(); wait++) {
            Thread.sleep(100);
            if (!archive.exists())
                continue;
            for (String line : Files.readAllLines(archive.toPath()))
                if (line.contains(marker) && line.endsWith("]"))
                    for (JSONObject hit : properties(new JSONArray(line)))
                        if (hit.toString().contains(marker))
                            found.add(hit);
        }
        return found;
    }

    /** The connectivity broadcast that the system sends when the network goes or comes back. */
    static void network(boolean up) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Device() {
    }
}
