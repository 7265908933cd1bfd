package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the site https://newsfeed.example on a local port: serves only device
 * registration, POST /web-api/devices/, keeping the last body received for each uuid.
 */
public class NewsfeedSite {
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Port 0 takes any free one. */
    public NewsfeedSite(int port) throws IOException {
        // Bound to loopback only; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The context matches by path prefix; any other path is answered with 404.
        server.createContext("/web-api/devices/", this::register);
        server.start();
    }

    /** The registration address to point the app at. */
    public String devicesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/web-api/devices/";
    }

    public void stop() {
        // Closes at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        int status = 400;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uuid = body.optString("uuid");
            // A body with no uuid gives an empty string and gets 400; a repeated uuid replaces the
            // earlier body.
            if (!uuid.isEmpty()) {
                devices.put(uuid, body);
                status = 201;
            }
        } catch (JSONException e) {
            // not a JSON body: 400
        }
        // A length of -1 means the response has no body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
