/*
 * STAND-IN: Firebase's realtime-database server, for the backend stand-in and the app. It starts
 * the npm package firebase-server (stubs/firebase-server, which the build installs with npm ci) on
 * 127.0.0.1 at the port of the setting jink.firebase.url, with its REST API on, and writes the
 * nodes that the app's backend writes through that REST API. firebase-server keeps its data in
 * memory and has no onDisconnect.
 */
package com.zendenix.jink.stub.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class FirebaseServer {

    // Set once this JVM runs the server; system properties are shared by all class loaders.
    private static final String STARTED = "jink.firebase.server.started";
    // Most writes wait this long after the reply has gone out, so the app reads the reply first.
    private static final long WRITE_DELAY_MS = 100;

    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final Gson GSON = new Gson();
    private static final ScheduledExecutorService WRITER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "firebase-writer");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseServer() {
    }

    private static String root() {
        return System.getProperty("jink.firebase.url", "https://realtime-db.example/");
    }

    /**
     * Starts a fresh server once per JVM when jink.firebase.url names a port of this machine; it
     * stops when the JVM ends.
     */
    static synchronized void start() throws IOException {
        URI uri = URI.create(root());
        if (!"127.0.0.1".equals(uri.getHost()) || System.getProperty(STARTED) != null) return;
        int port = uri.getPort();
        if (listening(port)) {
            throw new IOException("port " + port + " of jink.firebase.url is taken; stop what serves it or give another");
        }
        Process process = new ProcessBuilder("node", "node_modules/.bin/firebase-server", "-p", String.valueOf(port),
                "-a", "127.0.0.1", "-e", "-n", "127.0.0.1:" + port)
                .directory(new File("stubs/firebase-server")).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        for (int i = 0; i < 300 && !listening(port); i++) {
            if (!process.isAlive()) throw new IOException("firebase-server ended; run npm ci in stubs/firebase-server");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        System.setProperty(STARTED, "true");
        System.out.println("Firebase server on " + root());
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes one call's writes in their order once its reply has gone out.
     */
    static void writeLater(List<BackendStore.Write> writes) {
        for (BackendStore.Write write : writes) {
            WRITER.schedule(() -> write(write.method, write.path, write.value),
                    write.atOnce ? 0 : WRITE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * PUT sets the node, PATCH merges the value's children into it, DELETE removes it.
     */
    private static void write(String method, String path, Object value) {
        HttpRequest.BodyPublisher body = value == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(GSON.toJson(value));
        HttpRequest request = HttpRequest.newBuilder(URI.create(root() + path + ".json")).method(method, body).build();
        try {
            HttpResponse<Void> response = HTTP.send(request, HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) System.out.println("Firebase " + method + " " + path + ": " + response.statusCode());
        } catch (IOException e) {
            System.out.println("Firebase " + method + " " + path + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
