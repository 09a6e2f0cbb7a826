// Stand-in for the bot-defence collector server, which can't be had here: a plain HTTP server on
// loopback that gives sessions and tokens, records every activity that it receives, and stands for
// a site behind the bot defence with its challenge page.
//   POST /session/start    {"appId"}                       -> {"sessionId", "token"}
//   POST /session/refresh  {"appId", "sessionId", "event"} -> {"sessionId", "token"}, 404 for an unknown session
//   POST /activity         any JSON object, recorded as received
//   GET  /activities       everything recorded, in order
//   GET  /protected        200 with a token it issued in X-Sdk-Token, else 403 with {"challengeUrl"}
//   GET  /challenge        a page whose buttons dispatch the pxCaptcha event, solved or cancelled
// Run: mvn -q compile exec:java -Dexec.mainClass=collector.CollectorServer -Dexec.args=8080
package collector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectorServer {

    private static final String TOKEN_HEADER = "X-Sdk-Token";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, String> sessionApps = new ConcurrentHashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final JsonArray records = new JsonArray();

    private CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/session/start", this::startSession);
        server.createContext("/session/refresh", this::refreshSession);
        server.createContext("/activity", exchange -> {
            JsonObject activity = readJson(exchange);
            record(activity);
            answer(exchange, 200, "application/json", "{\"recorded\":true}");
        });
        server.createContext("/activities", exchange -> {
            String body;
            synchronized (records) {
                body = gson.toJson(records);
            }
            answer(exchange, 200, "application/json", body);
        });
        server.createContext("/protected", this::protectedPath);
        server.createContext("/challenge", exchange -> answer(exchange, 200, "text/html", challengePage()));
    }

    /** Starts a server on loopback; port 0 takes a free one. */
    public static CollectorServer start(int port) throws IOException {
        CollectorServer collector = new CollectorServer(port);
        collector.server.start();
        return collector;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CollectorServer collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("collector listening on http://127.0.0.1:" + collector.port());
    }

    private void startSession(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        String appId = request.get("appId").getAsString();
        String sessionId = UUID.randomUUID().toString();
        sessionApps.put(sessionId, appId);
        JsonObject record = new JsonObject();
        record.addProperty("type", "session_start");
        record.addProperty("appId", appId);
        record.addProperty("sessionId", sessionId);
        record(record);
        answer(exchange, 200, "application/json", gson.toJson(session(sessionId)));
    }

    private void refreshSession(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        String sessionId = request.get("sessionId").getAsString();
        if (!sessionApps.containsKey(sessionId)) {
            answer(exchange, 404, "application/json", "{\"error\":\"unknown session\"}");
            return;
        }
        request.addProperty("type", "token_refresh");
        record(request);
        answer(exchange, 200, "application/json", gson.toJson(session(sessionId)));
    }

    private JsonObject session(String sessionId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        issuedTokens.add(token);
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("token", token);
        return session;
    }

    private void protectedPath(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        if (token != null && issuedTokens.contains(token)) {
            answer(exchange, 200, "application/json", "{\"protected\":\"content\"}");
            return;
        }
        JsonObject block = new JsonObject();
        block.addProperty("challengeUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/challenge");
        answer(exchange, 403, "application/json", gson.toJson(block));
    }

    private static String challengePage() {
        return "<!DOCTYPE html><html><body><p>Are you human?</p>"
                + "<button onclick=\"send('solved')\">I am human</button>"
                + "<button onclick=\"send('cancelled')\">Cancel</button>"
                + "<script>function send(stage) {"
                + " window.dispatchEvent(new CustomEvent('pxCaptcha', {detail: {stage: stage}})); }</script>"
                + "</body></html>";
    }

    private void record(JsonObject record) {
        synchronized (records) {
            records.add(record);
        }
    }

    private JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
