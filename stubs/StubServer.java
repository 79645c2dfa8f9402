/*
 * Answers the app's sign-in, stats and download-URL requests with fixed JSON and serves files from
 * one folder. Every JSON route reads the query and any form body through fields, where a later
 * duplicate key overwrites an earlier one, so body fields win over query ones. Each then replies
 * through answer, which logs the path, reply and fields to stdout and to received. The URL that
 * downloadurl returns points back at this server's /files/ route, where serveFile applies the same
 * servable check and logs only the path and status.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's servers (web service, sign-in check, stats and file downloads), for this machine
 * only: a small HTTP server on 127.0.0.1. Point the app at it with -Dbookstore.server=http://127.0.0.1:PORT.
 * It signs nobody in for real and never answers a restore (purchases are billing's).
 * Run: java stubs/StubServer.java PORT FILES_DIR
 */
public class StubServer {

    /** What it received, one line a request: path, answer, then the request's fields. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File filesDir;

    public StubServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/user/logincookies", exchange -> {
            Map<String, String> fields = fields(exchange);
            boolean found = !fields.getOrDefault("id", "").isEmpty() && !fields.getOrDefault("exp", "").isEmpty()
                    && !fields.getOrDefault("token", "").isEmpty();
            answer(exchange, fields, "{\"result\":\"" + (found ? "user-found" : "user-not-found") + "\"}");
        });
        server.createContext("/api/v1/user/app/updatestats", exchange -> {
            Map<String, String> fields = fields(exchange);
            String hash = md5(fields.getOrDefault("id", "") + fields.getOrDefault("stats", ""));
            boolean signed = hash.equals(fields.get("hash"));
            answer(exchange, fields, "{\"result\":\"" + (signed ? "ok" : "bad-hash") + "\"}");
        });
        server.createContext("/api/v1/app/stats", exchange -> answer(exchange, fields(exchange), "{\"result\":\"ok\"}"));
        server.createContext("/api/v1/app/downloadurl", exchange -> {
            Map<String, String> fields = fields(exchange);
            String filename = fields.getOrDefault("filename", "");
            File file = new File(filesDir, filename);
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + filename;
            answer(exchange, fields, servable(file)
                    ? "{\"url\":\"" + url + "\"}" : "{\"result\":\"file-not-found\"}");
        });
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // A file under FILES_DIR, and no other.
    private boolean servable(File file) throws IOException {
        return file.isFile() && file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!servable(file)) {
            received.add(exchange.getRequestURI().getPath() + " 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        received.add(exchange.getRequestURI().getPath() + " 200");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    // The query's fields and, for a POST, the form body's.
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[] {query, body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void answer(HttpExchange exchange, Map<String, String> fields, String json) throws IOException {
        String line = exchange.getRequestURI().getPath() + " " + json + " " + fields;
        System.out.println("stub: " + line);
        received.add(line);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on http://127.0.0.1:" + stub.port() + ", files from " + args[1]);
    }
}
