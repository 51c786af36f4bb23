// Stand-in for the IRR incident server, which can't be had here: it serves the three calls that
// ApiClient makes, keeps its state in memory and prints one line per request.
// Run: java stubs/IrrServer.java [port]   (127.0.0.1, port 8080 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IrrServer {
    private static final Pattern ACKNOWLEDGE = Pattern.compile("/v1/incidents/([^/]+)/acknowledge");
    private static final Pattern RECEIPT = Pattern.compile("/v1/notifications/([^/]+)/receipts");
    private static final Pattern PUSH_TOKEN = Pattern.compile("/v1/devices/([^/]+)/push-token");

    /** incidentId -> {channel, deviceId} of its first acknowledgement. */
    public final Map<String, List<String>> acknowledgements = new ConcurrentHashMap<>();
    /** notificationId -> the deviceId of each receipt. */
    public final Map<String, List<String>> receipts = new ConcurrentHashMap<>();
    /** deviceId -> push token. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    private final HttpServer http;

    public IrrServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IrrServer server = new IrrServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("IRR stand-in on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean bearer = authorization != null && authorization.startsWith("Bearer ");
        boolean actionToken = exchange.getRequestHeaders().getFirst("X-IRR-Action-Token") != null;
        Matcher m;
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if ((m = ACKNOWLEDGE.matcher(path)).matches()) {
            if (!bearer && !actionToken) status = 401;
            else status = acknowledgements.putIfAbsent(m.group(1),
                    List.of(field(body, "channel"), field(body, "deviceId"))) == null ? 200 : 409;
        } else if ((m = RECEIPT.matcher(path)).matches()) {
            if (!actionToken) {
                status = 401;
            } else {
                receipts.computeIfAbsent(m.group(1), id -> new CopyOnWriteArrayList<>())
                        .add(field(body, "deviceId"));
                status = 201;
            }
        } else if ((m = PUSH_TOKEN.matcher(path)).matches()) {
            if (!bearer) {
                status = 401;
            } else {
                pushTokens.put(m.group(1), field(body, "token"));
                status = 200;
            }
        } else {
            status = 404;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status + " " + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** A string field of a flat JSON object, or "" when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
