/*
 * Robolectric tests of the agent's static API. Each test starts from Device.start, so singletons
 * and requested permissions are fresh. Each then reads the batch straight from the reporter with
 * Device.hits and picks the single hit whose property has a given value. The tests cover
 * initialize keeping its first call, and the app and device context in hits. They also cover
 * permission gating and calls made before initialize. Further tests check manual and automatic
 * screens, message types, manual and automatic location, user name, pause and resume, and network
 * and signal context.
 */
package com.selnenia.foglight.FoglightAPM;

import static com.selnenia.foglight.FoglightAPM.Device.hit;
import static com.selnenia.foglight.FoglightAPM.Device.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FoglightAPMTest {

    /**
     * An empty activity whose simple class name becomes the screen name when screens are recorded
     * automatically.
     */
    public static class CheckoutActivity extends Activity {
    }

    @Test
    public void initializeRecordsAppAndDeviceContextAndKeepsTheFirstCall() throws Exception {
        Application app = Device.start();
        FoglightAPMConfig other = new FoglightAPMConfig();
        other.setVersion("9.9");
        // Both later calls, with and without a config, must change nothing, so the hit still
        // carries the first app name and key.
        FoglightAPM.initialize(app, "OtherApp", "other");
        FoglightAPM.initialize(app, "OtherApp", "other", other);
        FoglightAPM.recordAppScreen("Home");
        JSONObject hit = hit(hits(), "clientAppScreen", "Home");
        assertEquals(Device.APP, hit.getString("applicationName"));
        assertEquals(app.getPackageName(), hit.getString("clientApp"));
        assertEquals("key", hit.getString("tenantID"));
        assertEquals("Mobile Phone", hit.getString("clientDeviceType"));
        // Robolectric's default display size, taken from the device rather than from the config.
        assertEquals("320x470", hit.getString("clientScreenSize"));
        assertTrue(hit.has("clientIsMetered"));
        // initialize puts its own handler over the one Device.start installed.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void missingPermissionLogsAndStops() throws Exception {
        // Each round grants only one of the two required permissions. With either one missing,
        // nothing is batched and no crash handler is installed.
        for (String granted : Device.PERMISSIONS) {
            Device.start(new FoglightAPMConfig(), granted);
            FoglightAPM.recordAppScreen("Home");
            FoglightAPM.recordMessage(FogConstants.MSG_LOGGING, "dropped", null);
            assertTrue(hits().isEmpty());
            assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        }
    }

    @Test
    public void callsBeforeInitializeAreCaughtNotThrown() throws Exception {
        // All singletons are cleared and nothing is initialized, so each call below runs with no
        // agent. The test passes only if none of them throws.
        Device.reset();
        FoglightAPM.enableLocation(true);
        FoglightAPM.pause();
        FoglightAPM.resume();
        FoglightAPM.recordAppScreen("Home");
        FoglightAPM.recordAppScreenStart("Home");
        FoglightAPM.recordAppScreenStop();
        FoglightAPM.recordHttpRequest(0, 1, "GET", "http://h/", null, null, 200, null, null);
        FoglightAPM.recordHttpRequest(0, 1, "GET", "http://h/", null, null, 200, null, null, null);
        FoglightAPM.recordLocationInfo(1, 2);
        FoglightAPM.recordMessage(FogConstants.MSG_ALERT, "early", null);
        FoglightAPM.setUserName("early");
    }

    @Test
    public void screensRecordedByHand() throws Exception {
        Device.start();
        FoglightAPM.recordAppScreen("Home");
        FoglightAPM.recordAppScreenStart("Checkout");
        // Puts at least 20 ms between start and stop. The assertion reads the times at nanosecond
        // scale, so 20 ms is 20_000_000.
        Thread.sleep(20);
        FoglightAPM.recordAppScreenStop();
        // The second stop has no open screen and adds no hit, which the size check of 2 confirms.
        FoglightAPM.recordAppScreenStop();
        List<JSONObject> hits = hits();
        assertEquals(2, hits.size());
        JSONObject home = hit(hits, "clientAppScreen", "Home");
        assertEquals("APP_SCREEN", home.getString("contentCategory"));
        assertEquals("http://www." + Device.APP + "/Home", home.getString("clientURL"));
        JSONObject checkout = hit(hits, "clientAppScreen", "Checkout");
        assertEquals("http://www." + Device.APP + "/Checkout", checkout.getString("requestURL"));
        assertTrue(checkout.getLong("stopTime") - checkout.getLong("startTime") >= 20_000_000L);
    }

    @Test
    public void activityScreensRecordedByThemselves() throws Exception {
        Device.start();
        // setup runs the activity through resume, which opens the screen, and pause closes it,
        // producing the hit.
        Robolectric.buildActivity(CheckoutActivity.class).setup().pause();
        JSONObject hit = hit(hits(), "clientAppScreen", "CheckoutActivity");
        assertEquals("APP_SCREEN", hit.getString("contentCategory"));
        assertTrue(hit.getLong("stopTime") >= hit.getLong("startTime"));
    }

    @Test
    public void activityScreensNotRecordedWhenTurnedOff() throws Exception {
        FoglightAPMConfig off = new FoglightAPMConfig();
        off.enableAutomaticAppScreenRecording(false);
        Device.start(off, Device.PERMISSIONS);
        Robolectric.buildActivity(CheckoutActivity.class).setup().pause();
        // With automatic recording off, the same lifecycle produces no hit at all.
        assertTrue(hits().isEmpty());
    }

    @Test
    public void messagesCarryTheirLevelAndText() throws Exception {
        Device.start();
        FoglightAPM.recordMessage(FogConstants.MSG_LOGGING, "plain note", null);
        FoglightAPM.recordMessage(FogConstants.MSG_ALERT, "low disk", null);
        FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "failed: ", new IllegalStateException("bad state"));
        FoglightAPM.recordMessage(FogConstants.ERROR_CRASH, null, new IllegalStateException("boom"));
        List<JSONObject> hits = hits();
        assertEquals("logging", hit(hits, "clientMessage", "plain note").getString("clientMessageType"));
        assertEquals("alert", hit(hits, "clientMessage", "low disk").getString("clientMessageType"));
        assertEquals("exception", hit(hits, "clientMessage", "failed: java.lang.IllegalStateException: bad state")
                .getString("clientMessageType"));
        assertEquals("crash", hit(hits, "clientMessage", "java.lang.IllegalStateException: boom")
                .getString("clientMessageType"));
    }

    @Test
    public void locationByHandOnlyWhileAutomaticLocationIsOff() throws Exception {
        FoglightAPMConfig config = new FoglightAPMConfig();
        config.enableLocation(false);
        Device.start(config, Device.PERMISSIONS);
        // A manual location is taken only while automatic location is off. After
        // enableLocation(true) the second call is ignored, and hits keep 48.5.
        FoglightAPM.recordLocationInfo(48.5, 9.25);
        FoglightAPM.recordAppScreen("Map");
        JSONObject hit = hit(hits(), "clientAppScreen", "Map");
        assertEquals(48.5, hit.getDouble("clientLatitude"), 0);
        assertEquals(9.25, hit.getDouble("clientLongitude"), 0);

        FoglightAPM.enableLocation(true);
        FoglightAPM.recordLocationInfo(1.5, 2.5);
        FoglightAPM.recordAppScreen("Map");
        assertEquals(48.5, hit(hits(), "clientAppScreen", "Map").getDouble("clientLatitude"), 0);
    }

    @Test
    public void locationUpdatesWithFineLocationGranted() throws Exception {
        // Fine location is granted on top of the two required permissions. The simulated fix is
        // delivered by idling the main looper before the next hit is recorded.
        Application app = Device.start(new FoglightAPMConfig(), Device.PERMISSIONS[0], Device.PERMISSIONS[1],
                "android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.25);
        fix.setLongitude(-3.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(app.getMainLooper()).idle();
        FoglightAPM.recordAppScreen("Map");
        JSONObject hit = hit(hits(), "clientAppScreen", "Map");
        assertEquals(40.25, hit.getDouble("clientLatitude"), 0);
        assertEquals(-3.5, hit.getDouble("clientLongitude"), 0);
    }

    @Test
    public void userNameInLaterHits() throws Exception {
        Device.start();
        FoglightAPM.setUserName("alice");
        FoglightAPM.recordAppScreen("Home");
        assertEquals("alice", hit(hits(), "clientAppScreen", "Home").getString("username"));
    }

    @Test
    public void nothingIsKeptWhilePaused() throws Exception {
        Device.start();
        // While paused, screens, messages and requests are dropped rather than queued, so after
        // resume only the two new hits appear.
        FoglightAPM.pause();
        FoglightAPM.recordAppScreen("Paused");
        FoglightAPM.recordMessage(FogConstants.MSG_ALERT, "while paused", null);
        FoglightAPM.recordHttpRequest(0, 1, "GET", "http://h/paused", null, null, 200, null, null);
        assertTrue(hits().isEmpty());
        FoglightAPM.resume();
        FoglightAPM.recordMessage(FogConstants.MSG_ALERT, "resumed", null);
        FoglightAPM.recordAppScreen("Resumed");
        List<JSONObject> hits = hits();
        assertEquals(2, hits.size());
        hit(hits, "clientMessage", "resumed");
        hit(hits, "clientAppScreen", "Resumed");
    }

    @Test
    public void networkAndSignalContextInLaterHits() throws Exception {
        Application app = Device.start();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Each switch of the active network is followed by the connectivity broadcast before the
        // next hit is recorded.
        Device.network(true);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build())).build());
        shadowOf(app.getMainLooper()).idle();
        FoglightAPM.recordAppScreen("Home");
        JSONObject hit = hit(hits(), "clientAppScreen", "Home");
        assertEquals("WiFi", hit.getString("clientNetworkType"));
        assertEquals("Carrier One", hit.getString("clientCarrier"));
        // An RSSI of -93 is expected to give 20.0 / 38, about 0.526, within 0.001.
        assertEquals(20.0 / 38, hit.getDouble("clientSignalStrength"), 0.001);

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        Device.network(true);
        FoglightAPM.recordAppScreen("Home");
        assertEquals("Cellular", hit(hits(), "clientAppScreen", "Home").getString("clientNetworkType"));
    }

    /**
     * Builds a connected NetworkInfo of the given type and sets its type name by reflection.
     */
    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        ReflectionHelpers.setField(info, "mTypeName", name); // left empty by the shadow on SDK 35
        return info;
    }
}
