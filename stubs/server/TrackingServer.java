// Stand-in for the trip tracking server, which can't be had here (see README.md). It does that
// server's work for real on the JDK's own HTTP server: it checks each upload's X-Tracking-Key
// against a keys file, keeps and prints the points, and answers with the trip's settings.
//
// Start: java stubs/server/TrackingServer.java <port> <keys file>
// The keys file has a line per trip, read again on every request:
//   <key> <active true|false> <minDistanceMeters> <uploadIntervalMinutes>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrackingServer {
    private static final String NUMBER = "(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)";
    private static final String POINT = "\\[" + NUMBER + "," + NUMBER + "," + NUMBER + "\\]";
    private static final Pattern POINTS = Pattern.compile(POINT);
    private static final Pattern BODY = Pattern.compile("\\{\"points\":\\[((?:" + POINT + ")(?:," + POINT + ")*)?\\]\\}");

    /** The points received, [seconds, lat, lng] each, under the key that sent them. */
    public final Map<String, List<double[]>> points = new ConcurrentHashMap<>();
    /** How many uploads were accepted. */
    public final AtomicInteger posts = new AtomicInteger();

    private final HttpServer http;
    private final Path keysFile;

    public TrackingServer(int port, Path keysFile) throws IOException {
        this.keysFile = keysFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Tracking server at http://localhost:" + server.port() + "/points");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            String[] trip;
            String settings;
            try {
                trip = findTrip(exchange.getRequestHeaders().getFirst("X-Tracking-Key"));
                settings = trip == null ? null : "{\"active\":" + Boolean.parseBoolean(trip[1])
                        + ",\"minDistanceMeters\":" + Integer.parseInt(trip[2])
                        + ",\"uploadIntervalMinutes\":" + Integer.parseInt(trip[3]) + "}";
            } catch (IOException | RuntimeException unreadableKeys) {
                reply(exchange, 500, "");
                return;
            }
            if (trip == null) {
                reply(exchange, 401, "");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", "");
            if (!BODY.matcher(body).matches()) {
                reply(exchange, 400, "");
                return;
            }
            List<double[]> received = new ArrayList<>();
            Matcher point = POINTS.matcher(body);
            while (point.find()) {
                double[] p = {Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2)), Double.parseDouble(point.group(3))};
                received.add(p);
                System.out.println(trip[0] + " " + (long) p[0] + " " + p[1] + " " + p[2]);
            }
            points.computeIfAbsent(trip[0], key -> new CopyOnWriteArrayList<>()).addAll(received);
            posts.incrementAndGet();
            reply(exchange, 200, settings);
        } finally {
            exchange.close();
        }
    }

    /** The keys file's line for that key, split in its four fields, or null when there is none. */
    private String[] findTrip(String key) throws IOException {
        for (String line : Files.readAllLines(keysFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && fields[0].equals(key)) {
                return fields;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
