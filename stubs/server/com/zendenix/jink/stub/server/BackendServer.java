/*
 * STAND-IN: this server stands in for the app's REST backend (JinkClient.HOST) and for Zendesk's
 * tickets API, neither of which can be had here. It is a plain JDK HTTP server on 127.0.0.1 that
 * keeps everything in memory (see BackendStore). Point the app at it with
 *   -Djink.backend.host=http://127.0.0.1:PORT
 *   -Djink.zendesk.tickets=http://127.0.0.1:PORT/api/v2/tickets.json
 * Start: java ... com.zendenix.jink.stub.server.BackendServer PORT (0 picks a free port). When
 * jink.firebase.url names a port of this machine, Firebase's server (FirebaseServer) starts there
 * too, and the nodes that the backend writes after a call go to it once the reply has gone out.
 */
package com.zendenix.jink.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads requests as OkHttp 2 sends them (multipart parts, raw query strings), hands them to the
 * store and answers in the app's envelope {status, type, error{name, message, code}, data}. The
 * app's own errors go out as HTTP 200 with status false, as the app expects.
 */
public class BackendServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"");

    private final HttpServer mServer;
    private final BackendStore mStore = new BackendStore();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    private BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort());
    }

    public static BackendServer start(int port) throws IOException {
        FirebaseServer.start();
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The PIN last sent to this user (it is also printed, since no SMS can go out).
     */
    public String pinOf(String userId) {
        synchronized (mStore) {
            return mStore.pinOf(userId);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) path.add(s);
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            BackendStore.Params p = new BackendStore.Params("http://" + ex.getRequestHeaders().getFirst("Host"));
            addQuery(p, ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = type == null ? null : BOUNDARY.matcher(type);
            if (type != null && type.startsWith("multipart/") && m.find()) addMultipart(p, body, m.group(1));

            if ("POST".equals(method) && path.equals(Arrays.asList("api", "v2", "tickets.json"))) {
                JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                JsonObject ticket = json.isJsonObject() ? json.getAsJsonObject().getAsJsonObject("ticket") : null;
                if (ticket == null) {
                    send(ex, 422, null, new byte[0]);
                    return;
                }
                synchronized (mStore) {
                    ticket = mStore.addTicket(ticket);
                }
                JsonObject out = new JsonObject();
                out.add("ticket", ticket);
                send(ex, 201, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }

            Object data;
            Map<String, Object> envelope = new LinkedHashMap<>();
            List<BackendStore.Write> writes = null;
            try {
                synchronized (mStore) {
                    try {
                        data = mStore.call(method, path, p);
                    } finally {
                        writes = mStore.takeWrites();
                    }
                }
                if (data == null) {
                    send(ex, 404, null, new byte[0]);
                    return;
                }
                if (data instanceof byte[]) {
                    byte[] image = (byte[]) data;
                    boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
                    send(ex, 200, png ? "image/png" : "image/jpeg", image);
                    return;
                }
                envelope.put("status", true);
                envelope.put("type", "data");
            } catch (BackendStore.ApiError e) {
                writes = null;
                data = e.data;
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("name", e.name);
                error.put("message", e.getMessage());
                error.put("code", e.code);
                envelope.put("status", false);
                envelope.put("type", "data");
                envelope.put("error", error);
                System.out.println(method + " " + ex.getRequestURI().getPath() + " -> " + e.code + " " + e.getMessage());
            }
            envelope.put("data", data);
            send(ex, 200, "application/json; charset=utf-8", mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
            if (writes != null) FirebaseServer.writeLater(writes);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /**
     * The app percent-encodes query values; a '+' is read as itself, not as a space.
     */
    private static void addQuery(BackendStore.Params p, String rawQuery) {
        if (rawQuery == null) return;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.add(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * One value per part, named by its Content-Disposition; parts with a filename keep their bytes.
     */
    private static void addMultipart(BackendStore.Params p, byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + blank.length);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + blank.length, next);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                p.add(name.group(1), PART_FILE.matcher(headers).find()
                        ? content : new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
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
}
