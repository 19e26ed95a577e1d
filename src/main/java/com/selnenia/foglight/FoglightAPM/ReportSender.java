/*
 * Makes one HTTPS POST on its own thread. The body is the given batch, or else the backup file's
 * text closed into a JSON array. It is sent as JSON with a fixed length. Failures are only logged,
 * so a file whose upload failed stays on disk for a later sender.
 */
package com.selnenia.foglight.FoglightAPM;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts one upload to the server: the in-memory batch when one is given, otherwise the backup
 * file, which is deleted once the server has answered 2xx so that it is never sent twice.
 */
class ReportSender extends Thread {
    private static final String logTag = "FoglightAPM";
    private final URL uploadUrl;
    private final Context context;
    private final String fileName;
    private final String batch;

    ReportSender(URL uploadUrl, Context context, String fileName, String batch) {
        this.uploadUrl = uploadUrl;
        this.context = context;
        this.fileName = fileName;
        this.batch = batch;
    }

    @Override
    public void run() {
        File file = null;
        // A null batch selects the backup file. A non-null batch leaves file null, so nothing is
        // ever deleted for it.
        String body = batch;
        HttpsURLConnection connection = null;
        try {
            if (body == null) {
                file = new File(context.getFilesDir(), fileName);
                // The backup file leaves its JSON array open for the next hit.
                body = readFile(file) + "\n]\n";
            }
            // Encoded before connecting, because fixed-length streaming mode needs the exact byte
            // count. For example, "é" counts as 2 bytes, not 1.
            byte[] bytes = body.getBytes("UTF-8");
            // uploadUrl must be an https URL, since the connection is cast to HttpsURLConnection.
            connection = (HttpsURLConnection) uploadUrl.openConnection();
            connection.setConnectTimeout(InternalConfig.UPLOAD_TIMEOUT);
            connection.setReadTimeout(InternalConfig.UPLOAD_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.close();
            int responseCode = connection.getResponseCode();
            // Any 2xx counts as success, for example 204 / 100 == 2. Any other code keeps the file
            // and only logs.
            if (responseCode / 100 == 2) {
                if (file != null)
                    file.delete();
            } else {
                Log.e(logTag, "Upload failed: " + responseCode);
            }
        } catch (IOException ie) {
            Log.e(logTag, "IOException", ie);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. A missing file throws
     * FileNotFoundException, an IOException that run logs.
     */
    private String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
