/*
 * Stand-in for the agent's upload server (InternalConfig.UPLOAD_URL), which can't be had here.
 * It serves HTTPS on 127.0.0.1:443 for the upload host with a key made at its first start,
 * accepts hit batches POSTed to /archiverProxy?op=uploadhitdata, parses each with org.json,
 * archives it as one line of uploads.log, prints one line per hit and answers 200; a body that
 * isn't a JSON array gets a 400. Run from this folder with org.json on the class path (README).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServer {
    static final String HOST = "upload.example";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final File KEYS = new File("keys");
    static final File ARCHIVE = new File("uploads.log");

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        File keyStore = new File(KEYS, "server.p12");
        if (!keyStore.exists())
            makeKeys(keyStore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/archiverProxy", UploadServer::upload);
        server.start();
        System.out.println("upload stand-in: https://" + HOST + "/archiverProxy on 127.0.0.1:443");
    }

    /** A key pair for the upload host, and a trust store holding its certificate for the agent's JVM. */
    static void makeKeys(File keyStore) throws IOException, InterruptedException {
        KEYS.mkdirs();
        File cert = new File(KEYS, "server.cer");
        File trust = new File(KEYS, "trust.p12");
        trust.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String pass = new String(PASSWORD);
        run(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
        run(keytool, "-exportcert", "-alias", HOST, "-keystore", keyStore.getPath(), "-storepass", pass,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", HOST, "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", pass);
    }

    static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("failed: " + String.join(" ", command));
    }

    static void upload(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !"op=uploadhitdata".equals(exchange.getRequestURI().getQuery())) {
            status = 404;
        } else {
            try {
                JSONArray hits = new JSONArray(body);
                synchronized (UploadServer.class) {
                    try (FileWriter archive = new FileWriter(ARCHIVE, true)) {
                        archive.write(hits.toString() + "\n");
                    }
                }
                for (int i = 0; i < hits.length(); i++)
                    System.out.println(describe(hits.getJSONObject(i).getJSONObject("hitProperties")));
            } catch (JSONException e) {
                status = 400;
                System.out.println("rejected upload: " + e.getMessage());
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    static String describe(JSONObject hit) {
        String kind = hit.optString("contentCategory", hit.optString("clientMessageType", "request"));
        return "hit " + kind + " screen=" + hit.optString("clientAppScreen") + " url=" + hit.optString("clientURL")
                + " response=" + hit.optString("responseCode") + " user=" + hit.optString("username")
                + " message=" + hit.optString("clientMessage");
    }
}
