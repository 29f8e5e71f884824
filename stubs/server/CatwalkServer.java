/*
 * Stand-in for the Catwalk app's own server, which can't be had. A small working server on the
 * JDK's com.sun.net.httpserver and Gson, in memory (ServerStore), seeded from stubs/server/seed.json.
 * It serves every path network.RequestManager uses and every URL the app builds from R.string.API_URL.
 * Authenticated paths need the header Access-Token of a token issued by POST /login; a missing or
 * unknown token is refused with 401. Errors answer {"status":"error","message"} with 400/401/404/409.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CatwalkServer {

    /** The port R.string.API_URL names (http://localhost:8765) */
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerStore store;

    /** Starts a server on DEFAULT_PORT with a fresh store from the seed */
    public static CatwalkServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Starts a server on the port with a fresh store from the seed (read from the working directory) */
    public static CatwalkServer start(int port) throws IOException {
        return new CatwalkServer(port, new ServerStore(ServerStore.SEED_FILE));
    }

    private CatwalkServer(int port, ServerStore store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the server holds (users, walks, pictures, claims, taken gifts) */
    public ServerStore store() {
        return store;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (ServerStore.Failure f) {
            sendJson(exchange, f.status, error(f.getMessage()));
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        List<String> s = new ArrayList<>();
        for (String part : ex.getRequestURI().getPath().split("/")) {
            if (!part.isEmpty()) s.add(part);
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String first = s.isEmpty() ? "" : s.get(0);
        int n = s.size();

        JsonObject answer = null;
        if (first.equals("picture")) {
            if (get && n == 2 && !isPictureList(s.get(1))) {
                ServerStore.Picture p = store.picture(s.get(1));
                if (p == null) throw new ServerStore.Failure(404, "No such picture");
                ex.getResponseHeaders().set("Content-Type", p.contentType);
                send(ex, 200, p.bytes);
                return;
            } else if (post && n == 1) {
                answer = upload(ex, auth(ex));
            } else if (get && n == 2) {
                answer = store.pictureList(auth(ex), s.get(1), parseInt(query.get("page"), 1));
            } else if ((post || method.equals("DELETE")) && n == 3 && s.get(2).equals("like")) {
                answer = store.like(auth(ex), s.get(1), post);
            } else if (get && n == 3 && s.get(2).equals("catwalk")) {
                answer = store.catwalk(auth(ex), s.get(1));
            }
        } else if (first.equals("links") && get && n == 2 && s.get(1).equals("all")) {
            answer = store.links();
        } else if (first.equals("constants") && get && n == 1) {
            answer = store.constants();
        } else if (first.equals("terms") && get && n == 1) {
            answer = store.terms();
        } else if (first.equals("login") && post && n == 1) {
            answer = store.login(body(ex));
        } else if (first.equals("stores") && get && n == 2) {
            if (s.get(1).equals("nearby")) {
                answer = store.nearbyStores(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            } else if (s.get(1).equals("search")) {
                String q = query.get("q");
                answer = store.searchStores(q == null ? "" : q);
            }
        } else if (first.equals("walk")) {
            if (post && n == 1) {
                answer = store.createWalk(auth(ex));
            } else if (get && n == 2 && s.get(1).equals("current")) {
                answer = store.currentWalk(auth(ex));
            } else if (get && n == 2 && s.get(1).equals("history")) {
                answer = store.walkHistory(auth(ex));
            } else if (method.equals("PUT") && n == 2) {
                answer = store.saveWalk(auth(ex), s.get(1), body(ex));
            }
        } else if (first.equals("tims")) {
            String path = String.join("/", s.subList(1, n));
            if (get && path.equals("unlock-distances")) {
                answer = store.unlockDistances();
            } else if (post && path.equals("run/sync")) {
                answer = store.syncRun(auth(ex), body(ex));
            } else if (post && path.equals("run/finish")) {
                answer = store.finishRun(auth(ex));
            } else if (get && path.equals("stats")) {
                answer = store.runStats(auth(ex));
            } else if (get && path.equals("count")) {
                answer = store.runCount(auth(ex));
            } else if (get && path.equals("history")) {
                answer = store.runHistory(auth(ex));
            }
        } else if (first.equals("duel") && post && n == 2 && s.get(1).equals("give-up")) {
            answer = store.giveUp(auth(ex));
        } else if (first.equals("gift")) {
            if (get && n == 2 && s.get(1).equals("locations")) {
                answer = store.giftLocations(store.userForToken(token(ex)));
            } else if (post && n == 2 && s.get(1).equals("validate")) {
                JsonObject body = body(ex);
                answer = store.validateGift(auth(ex), ServerStore.str(body, "gift_id"), ServerStore.str(body, "location_id"));
            } else if (post && n == 4 && s.get(1).equals("locations") && s.get(3).equals("claim")) {
                answer = store.claimGift(auth(ex), s.get(2), body(ex));
            } else if (post && n == 2 && s.get(1).equals("walk")) {
                answer = store.walkGift(auth(ex), body(ex));
            }
        }
        if (answer == null) throw new ServerStore.Failure(404, "No such path: " + method + " " + ex.getRequestURI());
        sendJson(ex, 200, answer);
    }

    private static boolean isPictureList(String name) {
        return name.equals("latest") || name.equals("gallery") || name.equals("my");
    }

    /** The user of the request's Access-Token, or a 401 */
    private ServerStore.User auth(HttpExchange ex) {
        ServerStore.User user = store.userForToken(token(ex));
        if (user == null) throw new ServerStore.Failure(401, "Unauthorized");
        return user;
    }

    private static String token(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("Access-Token");
    }

    /** POST /picture: multipart fields "description" (text) and "picture" (file) */
    private JsonObject upload(HttpExchange ex, ServerStore.User user) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = multipart(contentType, read(ex.getRequestBody()));
        Part picture = parts.get("picture");
        if (picture == null || picture.bytes.length == 0) throw new ServerStore.Failure(400, "picture is required");
        Part description = parts.get("description");
        return store.addPicture(user, description == null ? "" : new String(description.bytes, StandardCharsets.UTF_8),
                picture.bytes, imageType(picture), picture.filename == null ? "picture" : picture.filename);
    }

    private static String imageType(Part part) {
        byte[] b = part.bytes;
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return part.contentType == null ? "application/octet-stream" : part.contentType;
    }

    /** One part of a multipart/form-data body */
    private static class Part {
        String filename;
        String contentType;
        byte[] bytes;
    }

    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        String boundary = contentType == null ? null : headerParam(contentType, "boundary");
        if (boundary == null) throw new ServerStore.Failure(400, "multipart/form-data expected");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            Part part = new Part();
            String name = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (name != null) parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    /** A parameter of a header value, e.g. boundary=... or name="..." */
    private static String headerParam(String header, String param) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(param + "=")) {
                String value = p.substring(param.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        if (!e.isJsonObject()) throw new ServerStore.Failure(400, "A JSON object is expected");
        return e.getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static int parseInt(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
