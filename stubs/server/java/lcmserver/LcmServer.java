/*
 * Stand-in for the SDK's server: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
 * answering the paths of AuthApiConst, BankApiConst, the announcement and the push paths in the
 * shapes the client parses. Its state lives in memory and is computed from the requests. Test
 * scope only: it is not part of the app.
 */
package lcmserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LcmServer {

    /** One request: its method, path, query, JSON body and the user its access token names. */
    public static class Call {
        public final String method;
        public final String path;
        public final String query;
        public final JSONObject body;
        /** The user of the access token header, or null when none or unknown was sent. */
        public final String userId;
        public final String token;
        public final Headers headers;

        Call(String method, String path, String query, JSONObject body, String token, String userId, Headers headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
            this.userId = userId;
            this.headers = headers;
        }
    }

    /** An answer: status, content type and body bytes. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] data;
        /** Further response headers, such as Content-Range. */
        public final Map<String, String> headers = new java.util.HashMap<>();

        public Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** An error as the client's LCMError reads it: the HTTP status and {"message": ...}. */
        public static Reply error(int status, String message) {
            return new Reply(status, "application/json; charset=utf-8",
                    new JSONObject(Map.of("message", message)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    /** The header that carries the access token, "Bearer <token>". */
    public static final String TOKEN_HEADER = "Authorization";

    private final HttpServer server;
    private final Map<String, String> userByToken = new ConcurrentHashMap<>();
    /**
     * Settings that tests and the start may change, such as a forced update; "answer PATH" gives
     * that path's answer as this JSON text instead of its route's.
     */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    public final AuthRoutes auth;
    public final BankRoutes bank;
    public final PushRoutes push;
    public final UpdateRoutes update;

    public LcmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        auth = new AuthRoutes(this);
        bank = new BankRoutes(this);
        push = new PushRoutes(this);
        update = new UpdateRoutes(this);
        server.start();
    }

    /** The domain to give the SDK, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves every path under prefix with route. */
    public void route(String prefix, Route route) {
        server.createContext(prefix, exchange -> serve(exchange, route));
    }

    /** Gives userId a fresh access token; the user's earlier tokens stay valid. */
    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        userByToken.put(token, userId);
        return token;
    }

    public String userOf(String token) {
        return token == null ? null : userByToken.get(token);
    }

    /** Reads a data file of the stand-in from the class path (stubs/server/data). */
    public static String data(String name) throws IOException {
        try (InputStream in = LcmServer.class.getResourceAsStream("/lcmserver/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void serve(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            String header = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
            byte[] raw = readAll(exchange.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body, token, userOf(token), exchange.getRequestHeaders());
            String answer = settings.get("answer " + call.path);
            reply = answer != null ? Reply.json(answer) : route.handle(call);
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
