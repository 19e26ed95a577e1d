/*
 * Covers hits made by calling recordHttpRequest directly, with no network traffic involved. Its
 * arguments are: start and stop times in milliseconds, method, URL, request body, request headers,
 * status, response headers, server address and, in an overload, an error type name. The tests read
 * the resulting hits through Device.hits and check how each argument is mapped into fields, split
 * into cookies and form fields, dropped by the do-not-track list, or truncated. Header maps are
 * built with the headers helper.
 */
package com.selnenia.foglight.FoglightAPM;

import static com.selnenia.foglight.FoglightAPM.Device.hit;
import static com.selnenia.foglight.FoglightAPM.Device.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestRecordingTest {

    /**
     * Takes alternating names and values and maps each name to a one-element list. An odd argument
     * count throws ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its
     * last value.
     */
    private static Map<String, List<String>> headers(String... namesAndValues) {
        Map<String, List<String>> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            map.put(namesAndValues[i], Collections.singletonList(namesAndValues[i + 1]));
        return map;
    }

    /**
     * Flattens the objects in an array into "key=value" strings, using the given key and the
     * "value" field. optString gives "" when value is missing, and the Set ignores order and
     * duplicates.
     */
    private static Set<String> names(JSONArray array, String key) throws Exception {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++)
            set.add(array.getJSONObject(i).getString(key) + "=" + array.getJSONObject(i).optString("value"));
        return set;
    }

    @Test
    public void requestsRecordedByHand() throws Exception {
        Device.start();
        long start = System.currentTimeMillis();
        // Status 201 should come back as responseCode "201". The Content-Length headers 11 and 512
        // should become requestContentSize and responseContentSize.
        FoglightAPM.recordHttpRequest(start, start + 40, "POST", "http://shop.example/cart?item=7&qty=2", "coupon=SAVE",
                headers("Content-Length", "11", "Cookie", "a=1"), 201,
                headers("Content-Length", "512", "Set-Cookie", "sid=xyz; Path=/"), "127.0.0.1");
        FoglightAPM.recordHttpRequest(start, start + 5, "GET", "http://shop.example/slow", null, null, 0, null, null,
                "java.net.SocketTimeoutException");
        List<JSONObject> hits = hits();
        JSONObject post = hit(hits, "clientURL", "http://shop.example/cart?item=7&qty=2");
        assertEquals("POST", post.getString("requestMethod"));
        assertEquals("201", post.getString("responseCode"));
        // Times are passed in milliseconds and stored in nanoseconds, so start + 40 ms is stored
        // as (start + 40) * 1000000.
        assertEquals(start * 1000000L, post.getLong("startTime"));
        assertEquals((start + 40) * 1000000L, post.getLong("stopTime"));
        assertEquals("127.0.0.1", post.getString("virtualServerIP"));
        // requestFields merges the query pairs item=7 and qty=2 with the body pair coupon=SAVE.
        assertEquals(new HashSet<>(Arrays.asList("item=7", "qty=2", "coupon=SAVE")), names(post.getJSONArray("requestFields"), "name"));
        assertTrue(names(post.getJSONArray("requestHeaders"), "name").contains("Content-Length=11"));
        assertTrue(names(post.getJSONArray("responseHeaders"), "name").contains("Set-Cookie=sid=xyz; Path=/"));
        // Cookies come from both the Cookie request header and the Set-Cookie response header.
        // Attributes after ";" are dropped, so "sid=xyz; Path=/" gives "sid=xyz".
        assertEquals(new HashSet<>(Arrays.asList("a=1", "sid=xyz")), names(post.getJSONArray("cookies"), "name"));
        assertEquals(11, post.getInt("requestContentSize"));
        assertEquals(512, post.getInt("responseContentSize"));

        JSONObject failed = hit(hits, "clientURL", "http://shop.example/slow");
        assertEquals("java.net.SocketTimeoutException", failed.getString("clientNetworkErrorType"));
        // Status 0 with an error type leaves responseCode out of the hit.
        assertFalse(failed.has("responseCode"));

        // Cookie pieces without "=" are skipped, not a reason to lose the hit.
        FoglightAPM.recordHttpRequest(start, start + 1, "GET", "http://shop.example/flags", null,
                headers("Cookie", "b=2; flag"), 200, headers("Set-Cookie", "bare; Path=/"), null);
        assertEquals("[{\"name\":\"b\",\"value\":\"2\"}]", hit(hits(), "clientURL", "http://shop.example/flags").getJSONArray("cookies").toString());
    }

    @Test
    public void doNotTrackPatternsDropRequests() throws Exception {
        FoglightAPMConfig config = new FoglightAPMConfig();
        // Entries are regular expressions that need not match the whole URL. "ads\\.example"
        // escapes its dot, and "/health" matches even with "?full=1" after it.
        config.setDoNotTrackList(Arrays.asList("ads\\.example", "/health"));
        // The config is passed to Device.start, in place of the no-argument form used elsewhere.
        Device.start(config, Device.PERMISSIONS);
        FoglightAPM.recordHttpRequest(0, 1, "GET", "https://ads.example/banner", null, null, 200, null, null);
        FoglightAPM.recordHttpRequest(0, 1, "GET", "http://api.example/health?full=1", null, null, 200, null, null);
        FoglightAPM.recordHttpRequest(0, 1, "GET", "http://api.example/orders", null, null, 200, null, null);
        List<JSONObject> hits = hits();
        assertEquals(1, hits.size());
        // hit is called here only to look up the one remaining hit, the orders request.
        hit(hits, "clientURL", "http://api.example/orders");
    }

    @Test
    public void requestUuidGivesErrorHitAndSessionId() throws Exception {
        Device.start();
        FoglightAPM.recordHttpRequest(100, 200, "GET", "http://api.example/a", null, null, 500,
                headers("Foglight-Request-UUID", "uuid-1", "X-Foglight-Session-ID", "S-HEADER"), "127.0.0.1");
        FoglightAPM.recordAppScreen("AfterHeader");
        // The lower-case form of the UUID header is still read, so header names are matched
        // regardless of case.
        FoglightAPM.recordHttpRequest(300, 400, "GET", "http://api.example/b", null, null, 500,
                headers("foglight-request-uuid", "uuid-2", "Set-Cookie", "JSESSIONID=S-COOKIE; Path=/"), "127.0.0.1",
                "java.io.IOException");
        FoglightAPM.recordAppScreen("AfterCookie");
        FoglightAPM.recordHttpRequest(500, 600, "GET", "http://api.example/c", null, null, 500,
                headers("Foglight-Request-UUID", "uuid-3", "Set-Cookie", "bare; Path=/"), "127.0.0.1");
        List<JSONObject> hits = hits();
        // Five hits are expected: the three requests plus the two screens. A UUID header marks the
        // request hit itself rather than adding another hit.
        assertEquals(5, hits.size());
        hit(hits, "requestUUID", "uuid-3");
        JSONObject error = hit(hits, "requestUUID", "uuid-1");
        assertEquals("http://api.example/a", error.getString("clientURL"));
        assertEquals("127.0.0.1", error.getString("virtualServerIP"));
        assertEquals(100 * 1000000L, error.getLong("startTime"));
        assertTrue(error.getBoolean("isInstrumentationHit"));
        // The session ID from a response header is not put on the request hit that carried it. It
        // goes on the screen hit recorded afterwards.
        assertFalse(error.has("sessionID"));
        assertEquals("java.io.IOException", hit(hits, "requestUUID", "uuid-2").getString("clientNetworkErrorType"));
        assertEquals("S-HEADER", hit(hits, "clientURL", "http://www." + Device.APP + "/AfterHeader").getString("sessionID"));
        assertEquals("S-COOKIE", hit(hits, "clientURL", "http://www." + Device.APP + "/AfterCookie").getString("sessionID"));
    }

    @Test
    public void urlsTruncatedAt1024() throws Exception {
        Device.start();
        // 2000 path characters take the URL well past the 1024 limit.
        char[] path = new char[2000];
        Arrays.fill(path, 'p');
        String url = "http://api.example/" + new String(path);
        FoglightAPM.recordHttpRequest(0, 1, "GET", url, null, null, 200, null, null);
        FoglightAPM.recordAppScreen(new String(path));
        List<JSONObject> hits = hits();
        assertEquals(2, hits.size());
        for (JSONObject hit : hits) {
            // Both clientURL and requestURL are cut to exactly 1024 characters, for the request
            // hit and the screen hit alike.
            assertEquals(1024, hit.getString("clientURL").length());
            assertEquals(1024, hit.getString("requestURL").length());
        }
        // Truncation keeps the first 1024 characters, so the scheme and host survive.
        assertEquals(url.substring(0, 1024), hits.get(0).getString("clientURL"));
    }
}
