/*
 * Stand-in for Amplitude's event upload server, which can't be had here: a loopback HTTP server on
 * a free port of 127.0.0.1. It takes the SDK's uploads (form field "e", a JSON array of events),
 * keeps every event it received for the tests to read, and answers "success" so that the SDK drops
 * them. Point the SDK at it with Amplitude.getInstance().setServerUrl(server.url()).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AmplitudeServer {
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    public AmplitudeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            try {
                for (String field : body.split("&")) {
                    int equals = field.indexOf('=');
                    // Only field "e" is read. The API key and checksum are never checked, unlike
                    // Amplitude's server, which rejects an invalid API key.
                    if (equals > 0 && field.substring(0, equals).equals("e")) {
                        JSONArray received = new JSONArray(URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
                        synchronized (events) {
                            for (int i = 0; i < received.length(); i++)
                                events.add(received.getJSONObject(i));
                            events.notifyAll();
                        }
                    }
                }
                respond(exchange, 200, "success");
            } catch (JSONException e) {
                respond(exchange, 400, "invalid_event_json");
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Waits up to about timeoutMillis for an event of the given type and returns the newest such one,
     * or null. It counts its waits: Robolectric fakes the clock of the code it loads.
     */
    public JSONObject awaitEvent(String eventType, long timeoutMillis) throws InterruptedException {
        synchronized (events) {
            for (long waited = 0; ; waited += 50) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (eventType.equals(events.get(i).optString("event_type")))
                        return events.get(i);
                }
                if (waited >= timeoutMillis)
                    return null;
                events.wait(50);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Decodes the whole body at once, so no character is split between two reads. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
