/*
 * Checks that live network traffic becomes request hits, which are read back with Device.hits and
 * picked out with Device.hit by one field's value. Each test first calls Device.start and then
 * sends traffic in one of three ways: an Apache HttpClient against a local JDK HttpServer,
 * HttpsURLConnection requests to the upload host, or hand-written bytes pushed through
 * HttpCaptureStream and HttpResponseStreamParser on one TracingSSLSocket. Every request is written
 * before its response is read, and a hit is checked only after both are done. The assertions then
 * compare the method, status, server address, headers and form fields of the matching hit.
 */
package com.selnenia.foglight.FoglightAPM;

import static com.selnenia.foglight.FoglightAPM.Device.hit;
import static com.selnenia.foglight.FoglightAPM.Device.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {

    @Test
    public void plainHttpCapturedByItself() throws Exception {
        Device.start();
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL. A backlog of 0 selects the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "plain".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Served", "yes");
            // A length of 5 sends a fixed Content-Length rather than a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items?id=3";
        // Only the plain "http" socket factory is registered, and the app does nothing extra. Any
        // hit must therefore come from the agent seeing the plain socket traffic on its own.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build()) {
            // EntityUtils.toString reads the whole body, so the response has been fully consumed
            // before the hit is looked up.
            assertEquals("plain", EntityUtils.toString(client.execute(new HttpGet(url)).getEntity()));
        } finally {
            // Stopping in finally frees the port even if the request throws. A delay of 0 stops
            // the server at once.
            server.stop(0);
        }
        // The lookup key is the full URL, query string included.
        JSONObject hit = hit(hits(), "clientURL", url);
        assertEquals("GET", hit.getString("requestMethod"));
        assertEquals("200", hit.getString("responseCode"));
        assertEquals("127.0.0.1", hit.getString("virtualServerIP"));
        // The query "id=3" is expected back as the first request field, with the name "id".
        assertEquals("id", hit.getJSONArray("requestFields").getJSONObject(0).getString("name"));
        // The test never sets Host; HttpClient adds it. This checks that headers written by the
        // library are captured too.
        assertTrue(hit.getJSONArray("requestHeaders").toString().contains("Host"));
        // The expected name is "X-served", not "X-Served". The JDK server normalises header names
        // to a capital first letter and lower case for the rest, and contains is case-sensitive.
        assertTrue(hit.getJSONArray("responseHeaders").toString().contains("X-served"));

        // A request whose connect fails is reported as an error hit, with no server address.
        int closed;
        // The socket is bound to port 0 on loopback and closed at once. This leaves a port with no
        // listener, so the connect below is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        Socket socket = new Socket();
        // The private impl field is read by reflection. The cast expects the socket's
        // implementation to be a MonitoredSocketImpl once Device.start has run.
        Field implField = Socket.class.getDeclaredField("impl");
        implField.setAccessible(true);
        MonitoredSocketImpl impl = (MonitoredSocketImpl) implField.get(socket);
        impl.beginRequest("GET", "/down");
        impl.setHost("127.0.0.1:" + closed);
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", closed));
            // Reaching this line would mean something accepted the connection on the closed port.
            fail();
        } catch (ConnectException expected) {
        }
        JSONObject down = hit(hits(), "clientURL", "http://127.0.0.1:" + closed + "/down");
        assertEquals("java.net.ConnectException", down.getString("clientNetworkErrorType"));
        // No connection was made, so virtualServerIP is left out entirely rather than set to an
        // empty value.
        assertFalse(down.has("virtualServerIP"));
    }

    /**
     * The local HTTPS server here is the upload server stand-in, which answers other paths with 404.
     * The app's own SSLContext keeps its connections apart from the agent's uploads.
     */
    @Test
    public void httpsCapturedByItselfButNotTheAgentsUploads() throws Exception {
        Device.start();
        SSLContext context = SSLContext.getInstance("TLS");
        // Calling getSocketFactory before init must still throw IllegalStateException, as it does
        // for a plain JDK SSLContext.
        try {
            context.getSocketFactory();
            fail("a context's factory before init");
        } catch (IllegalStateException expected) {
        }
        // Null arguments select the default key managers, trust managers and SecureRandom.
        context.init(null, null, null);
        HttpsURLConnection get = (HttpsURLConnection) new URL("https://upload.example/app/items?id=4").openConnection();
        get.setSSLSocketFactory(context.getSocketFactory());
        get.setRequestProperty("X-Asked", "items");
        // getResponseCode connects, sends the request and reads the status. A 404 still means a
        // full round trip took place.
        assertEquals(404, get.getResponseCode());
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://upload.example/app/form").openConnection();
        post.setSSLSocketFactory(context.getSocketFactory());
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing a body through getOutputStream turns the connection into a POST, and the hit is
        // expected to report that method.
        try (OutputStream out = post.getOutputStream()) {
            // The body is form-encoded, so its pairs should come back as requestFields in order:
            // "name=ann", then "age=30".
            out.write("name=ann&age=30".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(404, post.getResponseCode());

        List<JSONObject> hits = hits();
        // Exactly two hits are expected, one per request, so neither request was counted twice.
        assertEquals(2, hits.size());
        JSONObject got = hit(hits, "clientURL", "https://upload.example/app/items?id=4");
        assertEquals("GET", got.getString("requestMethod"));
        assertEquals("404", got.getString("responseCode"));
        assertEquals("127.0.0.1", got.getString("virtualServerIP"));
        assertTrue(got.getJSONArray("requestHeaders").toString().contains("X-Asked"));
        assertTrue(got.getJSONArray("responseHeaders").toString().contains("Content-Length"));
        JSONObject posted = hit(hits, "clientURL", "https://upload.example/app/form");
        assertEquals("POST", posted.getString("requestMethod"));
        assertEquals("[{\"name\":\"name\",\"value\":\"ann\"},{\"name\":\"age\",\"value\":\"30\"}]",
                posted.getJSONArray("requestFields").toString());

        // A nanoTime suffix makes the screen name unique to this run, so Device.received matches
        // only this upload.
        String marker = "Uploaded" + System.nanoTime();
        FoglightAPM.recordAppScreen(marker);
        Device.tick();
        assertFalse(Device.received(marker).isEmpty());
        // Device.tick sent the upload as an HTTPS request to the same host, yet hits stays empty.
        // The agent's own upload traffic must therefore produce no hit.
        assertTrue(hits().isEmpty());
    }

    @Test
    public void captureStreamsOnSplitWritesAndReadsFormsAndBadLines() throws Exception {
        Device.start();
        // Once the agent has started, the default factory is expected to return a
        // TracingSSLSocket. It is never connected; the streams below only report against it.
        TracingSSLSocket socket = (TracingSSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        OutputStream bogus = new HttpCaptureStream(socket, new ByteArrayOutputStream());
        // "BOGUS" is not a "method path version" request line. It yields no hit, so the response
        // read next has no request to pair with, and hits stays empty.
        bogus.write("BOGUS\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        new HttpResponseStreamParser(socket, new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII))).read(new byte[64]);
        assertTrue(hits().isEmpty());

        String request = "POST /submit HTTP/1.1\r\nHost: h.example\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\na=1&b=2";
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputStream out = new HttpCaptureStream(socket, sent);
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        // The request goes out in three shapes: single bytes 0 to 19, which stop at "POST /submit
        // HTTP/1.", then bytes 20 to 49, which end inside the Content-Type header, then the rest.
        // The capture must join a request line and headers that are split across write calls.
        for (int i = 0; i < 20; i++)
            out.write(bytes[i]);
        out.write(bytes, 20, 30);
        out.write(bytes, 50, bytes.length - 50);
        // The wrapped stream must receive the input byte for byte, so capturing only observes the
        // data and never changes it.
        assertEquals(request, sent.toString("US-ASCII"));

        InputStream in = new HttpResponseStreamParser(socket, new ByteArrayInputStream(
                "HTTP/1.1 200 OK\r\nX-A: 1\r\n\r\nbody".getBytes(StandardCharsets.US_ASCII)));
        // The five single-byte reads stop at "HTTP/", in the middle of the status line.
        for (int i = 0; i < 5; i++)
            in.read();
        byte[] rest = new byte[64];
        assertEquals(26, in.read(rest, 0, 64));

        // The URL is rebuilt from the Host header and the request path. It starts with https
        // because the socket is an SSL socket.
        JSONObject form = hit(hits(), "clientURL", "https://h.example/submit");
        assertEquals("POST", form.getString("requestMethod"));
        assertEquals("200", form.getString("responseCode"));
        // The body "a=1&b=2" is exactly the 7 bytes that Content-Length declares. It yields the
        // fields "a" and "b" in order.
        assertEquals("[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\",\"value\":\"2\"}]", form.getJSONArray("requestFields").toString());
        assertTrue(form.getJSONArray("responseHeaders").toString().contains("X-A"));

        new HttpCaptureStream(socket, new ByteArrayOutputStream())
                .write("GET /bad HTTP/1.1\r\nHost: h.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // A response whose first line is not a status line still finishes the hit, but that hit
        // has no responseCode and no responseHeaders.
        InputStream bad = new HttpResponseStreamParser(socket, new ByteArrayInputStream("garbage\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
        // Reading until -1 lets the parser see the whole response before the hit is checked.
        while (bad.read(rest) != -1) {
        }
        JSONObject noStatus = hit(hits(), "clientURL", "https://h.example/bad");
        assertFalse(noStatus.has("responseCode"));
        assertFalse(noStatus.has("responseHeaders"));

        new HttpCaptureStream(socket, new ByteArrayOutputStream())
                .write("GET /bytewise HTTP/1.1\r\nHost: h.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream bytewise = new HttpResponseStreamParser(socket, new ByteArrayInputStream("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
        // Each read asks for one byte at offset 1, which checks that the parser honours off and
        // len. Reaching end of stream completes a 204 response that has no headers and no body.
        while (bytewise.read(rest, 1, 1) != -1) {
        }
        assertEquals("204", hit(hits(), "clientURL", "https://h.example/bytewise").getString("responseCode"));
    }
}
