/*
 * Stand-in for the buyer backend, which is not on these machines: an HTTP server on 127.0.0.1 that
 * the tests and StartBuyerApp start and stop in-process. It records each request and answers JSON
 * computed from it (an echo of what it received, or the backend's auth and input errors). The
 * backend's business (menus, orders, delivery, OTP by SMS, points) is not rebuilt.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class BuyerBackend {
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
        "/api/client-compatibility", "/api/buyer/auth/sync", "/api/buyer/logout", "/api/buyer/menu",
        "/api/buyer/push-token", "/api/buyer/message-preferences", "/api/buyer/profile",
        "/api/buyer/account/delete", "/api/buyer/contacts", "/api/buyer/contacts/messages",
        "/api/buyer/contacts/message", "/api/buyer/nearby-sellers", "/api/buyer/orders",
        "/api/buyer/orders/quote", "/api/buyer/orders/status", "/api/buyer/orders/payment/retry",
        "/api/buyer/orders/cancel", "/api/buyer/orders/latest", "/api/buyer/orders/history",
        "/api/buyer/orders/refund-bank", "/api/buyer/points", "/api/buyer/points/redeem",
        "/api/buyer/phone/request-otp", "/api/buyer/phone/verify-otp", "/api/buyer/rewards",
        "/api/buyer/coupons", "/api/buyer/coupons/redeem", "/api/buyer/delivery-profiles",
        "/api/buyer/delivery-profiles/delete", "/api/buyer/refund-banks"));
    private static final Set<String> OPEN_PATHS = new HashSet<>(Arrays.asList(
        "/api/client-compatibility", "/api/buyer/menu", "/api/buyer/rewards", "/api/buyer/refund-banks",
        "/api/buyer/points/redeem"));

    /** One request as the backend received it. */
    public static final class Request {
        public final String method;
        public final String pathAndQuery;
        public final String authorization;
        public final String app;
        public final String versionCode;
        public final String versionName;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.pathAndQuery = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.app = exchange.getRequestHeaders().getFirst("X-SIXTYSIP-App");
            this.versionCode = exchange.getRequestHeaders().getFirst("X-SIXTYSIP-Version-Code");
            this.versionName = exchange.getRequestHeaders().getFirst("X-SIXTYSIP-Version-Name");
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + pathAndQuery + " [" + authorization + "] " + body;
        }
    }

    private final InetSocketAddress address;
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> syncedTokens = new HashSet<>();
    private HttpServer server;

    /** Listens on the loopback port of the system property buyer.api.base_url. */
    public BuyerBackend() {
        address = new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("buyer.api.base_url")).getPort());
    }

    public BuyerBackend start() throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        int status;
        JSONObject answer;
        synchronized (this) {
            requests.add(request);
            try {
                answer = answer(request, exchange.getRequestURI());
                status = answer.has("error") ? answer.getInt("status") : 200;
                answer.remove("status");
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(Request request, URI uri) throws JSONException {
        String path = uri.getRawPath();
        if (!PATHS.contains(path)) return error(404, "not_found");
        String auth = request.authorization;
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()) : null;
        if ("".equals(bearer)) return error(401, "invalid_access_token");
        if (auth == null && !OPEN_PATHS.contains(path)) return error(401, "access_token_required");
        JSONObject body = new JSONObject();
        if ("POST".equals(request.method)) {
            try {
                body = new JSONObject(request.body);
            } catch (JSONException notAnObject) {
                return error(400, "invalid_json");
            }
        }
        if ("/api/buyer/auth/sync".equals(path)) {
            syncedTokens.add(bearer);
        } else if (auth != null && !syncedTokens.contains(bearer)) {
            return error(401, "buyer_not_synced");
        }
        if ("/api/buyer/push-token".equals(path) && body.optString("fcm_token").isEmpty()) {
            return error(400, "fcm_token_required");
        }
        JSONObject query = new JSONObject();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return new JSONObject().put("method", request.method).put("path", path).put("query", query).put("body", body);
    }

    private static JSONObject error(int status, String code) throws JSONException {
        return new JSONObject().put("status", status).put("error", code);
    }
}
