/*
 * Stand-in for Branch's API server, which can't be had here: a loopback HTTPS server (Branch only
 * speaks HTTPS) on a free port of 127.0.0.1, with a certificate that keytool makes for 127.0.0.1
 * at start and that this JVM's HttpsURLConnection is set to trust. It answers the session requests
 * (install, open) with plain session ids and with referral data taken from the link that the
 * request carries (the link and its query parameters; no link gives empty data), and the identity
 * and logout calls with plain ids. It keeps each request's path and body, in order. Point the SDK
 * at it with Branch.setAPIUrl(server.url()).
 */
package servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BranchServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private int nextId = 1;

    public BranchServer() throws IOException, GeneralSecurityException, InterruptedException {
        SSLContext context = makeSslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = AmplitudeServer.read(exchange.getRequestBody());
            String answer;
            try {
                answer = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
            } catch (JSONException e) {
                answer = "{}";
            }
            AmplitudeServer.respond(exchange, 200, answer);
        });
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The paths requested so far, in order. */
    public List<String> paths() {
        synchronized (paths) {
            return new ArrayList<>(paths);
        }
    }

    /** The bodies of the requests made so far to the given path, in order. */
    public List<JSONObject> requests(String path) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (paths) {
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).equals(path))
                    found.add(requests.get(i));
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        synchronized (paths) {
            paths.add(path);
            requests.add(request);
        }
        JSONObject answer = new JSONObject();
        String id = String.valueOf(nextId++);
        if (path.endsWith("v1/install") || path.endsWith("v1/open")) {
            answer.put("session_id", "session-" + id);
            answer.put("randomized_bundle_token", "bundle-" + id);
            answer.put("randomized_device_token", "device-" + id);
            answer.put("link", url() + "a/" + id);
            answer.put("data", referralData(request).toString());
        } else if (path.endsWith("v1/profile") || path.endsWith("v1/logout")) {
            answer.put("session_id", "session-" + id);
            answer.put("randomized_bundle_token", "bundle-" + id);
            answer.put("link", url() + "a/" + id);
            answer.put("referring_data", "{}");
        }
        return answer;
    }

    private static JSONObject referralData(JSONObject request) throws JSONException {
        JSONObject data = new JSONObject();
        String link = request.optString("external_intent_uri", request.optString("android_app_link_url", ""));
        if (link.isEmpty())
            return data;
        Uri uri = Uri.parse(link);
        for (String name : uri.getQueryParameterNames())
            data.put(name, uri.getQueryParameter(name));
        data.put("~referring_link", link);
        data.put("+clicked_branch_link", true);
        return data;
    }

    private static SSLContext makeSslContext() throws IOException, GeneralSecurityException, InterruptedException {
        File keyStoreFile = File.createTempFile("branch-server", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        AmplitudeServer.read(keytool.getInputStream());
        if (keytool.waitFor() != 0)
            throw new IOException("keytool could not make the server certificate.");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        keyStoreFile.delete();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
