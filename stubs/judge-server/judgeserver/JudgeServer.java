/*
 * Stand-in for the judge server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. POST /judge (form body) or GET /judge?query answers from the data file
 * judge.properties beside this file (update info, status, app settings, service areas and spots),
 * read anew for each request; other paths serve the files in the data file's folder (sound files
 * and pages).
 *
 * Start: java stubs/judge-server/judgeserver/JudgeServer.java [data file]   (-Djudge.port=8765)
 */
package judgeserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class JudgeServer {
    public static final int DEFAULT_PORT = 8765;

    private JudgeServer() {
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/judge-server/judgeserver/judge.properties");
        int port = Integer.getInteger("judge.port", DEFAULT_PORT);
        start(port, data);
        System.out.println("judge server stand-in on http://localhost:" + port + "/ with " + data);
    }

    /** Starts the server; the returned context's getServer() stops it. */
    public static HttpContext start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        HttpContext context = server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals("/judge")) {
                    String query = "POST".equals(exchange.getRequestMethod())
                            ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                            : exchange.getRequestURI().getRawQuery();
                    reply(exchange, 200, "application/json; charset=UTF-8",
                            judge(load(dataFile), parse(query)).getBytes(StandardCharsets.UTF_8));
                } else {
                    serveFile(exchange, dataFile.toAbsolutePath().getParent());
                }
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return context;
    }

    static String judge(Properties data, Map<String, String> request) {
        StringBuilder json = new StringBuilder("{\"updateInfo\":{\"android\":{")
                .append("\"version\":").append(quote(data.getProperty("version")))
                .append(",\"forced\":").append(quote(data.getProperty("forced")))
                .append(",\"store_url\":").append(quote(data.getProperty("store_url")))
                .append("}},\"statusInfo\":{\"status\":").append(Integer.parseInt(data.getProperty("status")))
                .append('}');
        String mode = request.getOrDefault("mode", "");
        if (mode.equals("status")) {
            json.append(",\"appSetting\":{\"geoList\":[");
            String separator = "";
            for (String[] region : list(data, "region.")) {
                json.append(separator).append("{\"lat\":").append(region[0]).append(",\"lon\":")
                        .append(region[1]).append(",\"rad\":").append(region[2]).append('}');
                separator = ",";
            }
            json.append("],\"driving\":").append(section(data, "driving.",
                    "judgeSpeed", "judgeCount", "offlineCount", "updateDistance", "notifyDistance"))
                    .append(",\"stagnation\":").append(section(data, "stagnation.",
                    "judgeSpeed", "judgeCount", "judgeSecond", "notifySecond"))
                    .append('}');
        } else if (mode.equals("run")) {
            json.append(",\"soundInfo\":").append(soundInfo(data,
                    Double.parseDouble(request.get("lat")), Double.parseDouble(request.get("lon")),
                    "1".equals(request.get("branch"))));
        }
        return json.append('}').toString();
    }

    /**
     * 2: inside a spot (file, unique, interrupt, jingle of that spot), 1: inside a service area,
     * 0: elsewhere. Spots marked branch-road only count when the request asks for branch roads.
     */
    private static String soundInfo(Properties data, double lat, double lon, boolean branch) {
        for (String[] spot : list(data, "spot.")) {
            boolean branchOnly = "1".equals(spot[7]);
            if ((!branchOnly || branch) && isInside(lat, lon, spot)) {
                return "{\"result\":2,\"file\":" + quote(spot[3]) + ",\"unique\":" + quote(spot[4])
                        + ",\"interrupt\":" + Integer.parseInt(spot[5])
                        + ",\"jingle\":" + Integer.parseInt(spot[6]) + "}";
            }
        }
        int result = list(data, "region.").stream().anyMatch(region -> isInside(lat, lon, region)) ? 1 : 0;
        return "{\"result\":" + result + ",\"file\":\"\",\"unique\":\"\",\"interrupt\":1,\"jingle\":0}";
    }

    /** lat,lon,radius in metres at the start of the value. */
    private static boolean isInside(double lat, double lon, String[] circle) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(Double.parseDouble(circle[0]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(circle[1]) - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        double metres = 2 * 6371000 * Math.asin(Math.sqrt(a));
        return metres <= Double.parseDouble(circle[2]);
    }

    private static List<String[]> list(Properties data, String prefix) {
        Map<String, String[]> sorted = new TreeMap<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                sorted.put(key, data.getProperty(key).split("\\s*,\\s*"));
            }
        }
        return new ArrayList<>(sorted.values());
    }

    private static String section(Properties data, String prefix, String... keys) {
        StringBuilder json = new StringBuilder("{");
        for (String key : keys) {
            json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':')
                    .append(data.getProperty(prefix + key).trim());
        }
        return json.append('}').toString();
    }

    private static Properties load(Path dataFile) {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        return data;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    private static void serveFile(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".html") ? "text/html; charset=UTF-8"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        try (InputStream in = Files.newInputStream(file)) {
            reply(exchange, 200, type, in.readAllBytes());
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
