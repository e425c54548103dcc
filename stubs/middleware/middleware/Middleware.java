package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's middleware that the players talk to: opens product sessions on
 * GET /devices/use_product and closes them on GET /devices/end_product_usage, answering with one
 * line of JSON.
 */
public class Middleware {

    /** An open product session: the device session that opened it and its seawell auth token. */
    public record Usage(String sessionId, String authToken) {}

    /** Open product sessions by product session id. */
    public final Map<String, Usage> open = new ConcurrentHashMap<>();
    /** Every request's path and query, as received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public Middleware(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/devices/use_product", exchange -> answer(exchange, useProduct(query(exchange))));
        server.createContext("/devices/end_product_usage", exchange -> answer(exchange, endProductUsage(query(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String useProduct(Map<String, String> query) {
        String sessionId = query.get("session_id");
        if (isEmpty(query.get("product_id")) || isEmpty(sessionId))
            return error(400, "product_id and session_id are required");
        String productSessionId = newId();
        String token = newId();
        open.put(productSessionId, new Usage(sessionId, token));
        return "{\"code\":200,\"product_usage_log\":{\"product_session_id\":\"" + productSessionId
                + "\",\"seawell\":{\"auth_token\":\"" + token + "\"}}}";
    }

    private String endProductUsage(Map<String, String> query) {
        String productSessionId = query.get("product_session_id");
        Usage usage = productSessionId == null ? null : open.get(productSessionId);
        if (usage == null || !usage.sessionId().equals(query.get("session_id")))
            return error(404, "no open product session " + productSessionId);
        open.remove(productSessionId);
        return "{\"code\":200}";
    }

    private Map<String, String> query(HttpExchange exchange) {
        requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = (json + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"messages\":[\"" + message + "\"]}}";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
