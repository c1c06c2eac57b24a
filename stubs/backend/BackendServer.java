package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
 * answering the GobiApi endpoints from in-memory state (see Backend). This class is the HTTP
 * side: it reads form and multipart requests, answers with JSON, and serves stored files under
 * /files/ with their content type.
 * Start: {@code BackendServer.start(port)} (0 picks a free port) returns the base URL to give the
 * app through the system property gobi.api.url; or run main [port] (default 8080).
 */
public final class BackendServer {

    private static final Gson GSON = new Gson();

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    /** Starts a server with empty state on 127.0.0.1 and returns its base URL. */
    public static String start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: one thread handles every request, so the state needs no locks.
        server.createContext("/", exchange -> serve(backend, exchange));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** One request's fields, uploaded files (by file name), headers, raw body and base URL. */
    static final class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Backend.Blob> files = new HashMap<>();
        final String base;
        final HttpExchange exchange;
        final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            this.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        }

        String get(String name) {
            return fields.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                Backend.Blob file = backend.files.get(path.substring(7));
                if (file == null) {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, file.type, file.bytes);
                }
                return;
            }
            Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
            String type = String.valueOf(request.header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                readForm(new String(request.body, StandardCharsets.UTF_8), request);
            } else if (type.startsWith("multipart/form-data")) {
                readMultipart(request.body, type.substring(type.indexOf("boundary=") + 9), request);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Object answer = "POST".equals(exchange.getRequestMethod()) && name.endsWith(".php")
                    ? backend.call(name.substring(0, name.length() - 4), request) : null;
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"status\":\"unknown endpoint\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readForm(String body, Request request) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Parts with a file name go to files under that name, the others to fields. */
    private static void readMultipart(byte[] body, String boundary, Request request) {
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(separator, 2, separator.length), 0) + separator.length - 2;
        while (at + 2 <= body.length && body[at] != '-') {
            int data = indexOf(body, blankLine, at) + 4;
            int end = indexOf(body, separator, data);
            String headers = new String(body, at + 2, data - 4 - at - 2, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) {
                request.files.put(file.group(1), new Backend.Blob(Arrays.copyOfRange(body, data, end), file.group(1)));
            } else if (name.find()) {
                request.fields.put(name.group(1), new String(body, data, end - data, StandardCharsets.UTF_8));
            }
            at = end + separator.length;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("malformed multipart body");
    }

    /** A small PNG: a round badge (stickers) or a banded card (link previews) in the given colour. */
    static byte[] picture(int rgb, boolean badge) {
        BufferedImage image = new BufferedImage(badge ? 128 : 320, badge ? 128 : 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        if (badge) {
            g.fillOval(8, 8, 112, 112);
        } else {
            g.fillRect(0, 0, 320, 180);
            g.setColor(Color.WHITE);
            g.fillRect(0, 130, 320, 50);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
