/*
 * Creates a screen that names the user, records a manual screen called Welcome, then fetches the
 * URL from its launching intent on a background thread. It records the status code, or the
 * failure, as a message. The agent's lifecycle callbacks add this activity's own screen.
 */
package com.selnenia.foglight.example;

import android.app.Activity;
import android.os.Bundle;

import com.selnenia.foglight.FoglightAPM.FogConstants;
import com.selnenia.foglight.FoglightAPM.FoglightAPM;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * The example's one screen: it names the user, records a screen of its own, fetches the URL it is
 * given over plain HTTP and records a message with the outcome. The agent records the request and,
 * by itself, this activity's screen.
 */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key. A missing extra leaves url null, so fetch fails inside its try and records
     * an exception message.
     */
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FoglightAPM.setUserName("demo-user");
        FoglightAPM.recordAppScreen("Welcome");
        final String url = getIntent().getStringExtra(EXTRA_URL);
        // The request runs off the main thread, where Android refuses network access, so onCreate
        // returns before the fetch ends.
        new Thread(new Runnable() {
            public void run() {
                fetch(url);
            }
        }).start();
    }

    private void fetch(String url) {
        // Only the http scheme is registered, so an https URL fails and lands in the catch below.
        // Try-with-resources closes the response and then the client.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            FoglightAPM.recordMessage(FogConstants.MSG_LOGGING,
                    "catalog answered " + response.getStatusLine().getStatusCode(), null);
        } catch (Exception e) {
            // Every failure, including a null or malformed URL, is recorded with its exception
            // instead of being thrown, so the thread ends normally.
            FoglightAPM.recordMessage(FogConstants.ERROR_EXCEPTION, "catalog failed: ", e);
        }
    }
}
