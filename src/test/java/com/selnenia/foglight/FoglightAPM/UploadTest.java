/*
 * Checks when recorded hits leave the device: on Device.tick, before a crash reaches the
 * previously installed uncaught-exception handler, and once the network returns after hits were
 * backed up to a file while offline. Each test tags its hits with a nanoTime marker so
 * Device.received finds only that run's upload. Uploaded hits must no longer appear in hits.
 */
package com.selnenia.foglight.FoglightAPM;

import static com.selnenia.foglight.FoglightAPM.Device.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void hitsUploadedOnTheUploadTick() throws Exception {
        Device.start();
        String marker = "Tick" + System.nanoTime();
        // The marker is set as the user name so that both hits below carry it.
        FoglightAPM.setUserName(marker);
        FoglightAPM.recordAppScreen("Home");
        FoglightAPM.recordMessage(FogConstants.MSG_ALERT, "low disk", null);
        Device.tick();
        List<JSONObject> received = Device.received(marker);
        // The hits arrive in the order they were recorded: the screen first, then the alert
        // message.
        assertEquals(2, received.size());
        assertEquals("APP_SCREEN", received.get(0).getString("contentCategory"));
        assertEquals("low disk", received.get(1).getString("clientMessage"));
        assertTrue(hits().isEmpty());
    }

    @Test
    public void crashHitUploadedBeforeThePreviousHandlerRuns() throws Exception {
        Device.start();
        String marker = "Crash" + System.nanoTime();
        IllegalStateException crash = new IllegalStateException(marker);
        Thread thread = new Thread(() -> {
            // The thread dies with an uncaught exception, which hands the exception to the
            // installed handler.
            throw crash;
        });
        thread.start();
        // The test polls until the reporter sets uploadLatch. A null crashSeen afterwards shows
        // the earlier handler is held back while the crash hit waits to be uploaded.
        while (HitReporter.getInstance().uploadLatch == null)
            Thread.sleep(10);
        assertNull(Device.crashSeen);
        Device.tick();
        List<JSONObject> received = Device.received(marker);
        assertNull(Device.crashSeen);
        assertEquals(1, received.size());
        assertEquals("crash", received.get(0).getString("clientMessageType"));
        // Only after the tick does the thread finish, and crashSeen then holds the same exception
        // object. join waits at most 20 seconds.
        thread.join(20000);
        assertSame(crash, Device.crashSeen);
    }

    @Test
    public void offlineHitsBackedUpThenUploadedOnceWhenTheNetworkReturns() throws Exception {
        Application app = Device.start();
        File backup = new File(app.getFilesDir(), FogConstants.BACKUP_FILENAME);
        Device.network(false);
        String marker = "Offline" + System.nanoTime();
        FoglightAPM.recordAppScreen(marker);
        assertTrue(hits().isEmpty());
        // While offline, the screen hit goes to the backup file instead of staying in hits.
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains(marker));

        Device.network(true);
        assertEquals(1, Device.received(marker).size());
        // The backup is not gone at once after the upload, so the loop waits up to 100 × 100 ms =
        // 10 s for it to be deleted.
        for (int wait = 0; wait < 100 && backup.exists(); wait++)
            Thread.sleep(100);
        assertFalse(backup.exists());
        Device.network(true);
        FoglightAPM.recordAppScreenStart("Next");
        Thread.sleep(1000);
        // A second reconnect and a new hit give another chance to upload, yet the marker is still
        // received once. The backed-up hit is therefore not sent twice.
        assertEquals(1, Device.received(marker).size());
    }

    @Test
    public void backupFileDropsTheOldestHitsPast100000Bytes() throws Exception {
        Application app = Device.start();
        Device.network(false);
        // Every name ends in "-" so that "Screen-0-" cannot match inside names such as
        // "Screen-10-".
        for (int i = 0; i < 120; i++)
            FoglightAPM.recordAppScreen("Screen-" + i + "-");
        String backup = new String(Files.readAllBytes(new File(app.getFilesDir(), FogConstants.BACKUP_FILENAME).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(backup.length() <= FogConstants.BACKUPFILE_SIZE);
        // The file stays within BACKUPFILE_SIZE but comes within 2000 characters of it. Old hits
        // are trimmed only as far as the limit needs.
        assertTrue(backup.length() > FogConstants.BACKUPFILE_SIZE - 2000);
        assertFalse(backup.contains("Screen-0-"));
        // The file holds a JSON array without its closing bracket, so appending "]" makes it
        // parse. Its last element should be the newest hit, "Screen-119-".
        JSONArray kept = new JSONArray(backup + "]");
        assertEquals("Screen-119-", kept.getJSONObject(kept.length() - 1).getJSONObject("hitProperties").getString("clientAppScreen"));
        assertTrue(kept.length() < 120);
    }
}
