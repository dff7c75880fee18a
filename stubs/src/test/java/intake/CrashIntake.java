/*
 * Stand-in for the crash intake server behind FleetCrash.ENDPOINT, which can't be had. It listens
 * on 127.0.0.1 only and judges each request as flush reads the answer: a GET to /__apperr with
 * app, v, plat, k (crash or error), m and st is printed as one line, kept, and answered 204; one
 * that lacks any of them or has another k gets 400; a target longer than FleetCrash.MAX_URL gets
 * 414; another method 405; another path 404.
 *
 * Start after `mvn -B compile`: java -cp target/classes stubs/src/test/java/intake/CrashIntake.java 8080
 * (port 0 picks a free one).
 */
package intake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrilio.crash.FleetCrash;

public final class CrashIntake {
    private static final String PATH = "/__apperr";
    private static final List<String> PARAMS = List.of("app", "v", "plat", "k", "m", "st");

    private final HttpServer server;
    private final List<Map<String, String>> reports =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public CrashIntake(int port) throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give buildUrl in place of FleetCrash.ENDPOINT. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The decoded parameters of each report taken, in the order they came. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final URI uri = exchange.getRequestURI();
        final String target = uri.toString();
        final int status;
        if (target.length() > FleetCrash.MAX_URL) {
            status = 414;
        } else if (!PATH.equals(uri.getPath())) {
            status = 404;
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            final Map<String, String> query = parse(uri.getRawQuery());
            final String kind = query.get("k");
            if (!query.keySet().containsAll(PARAMS)
                    || !("crash".equals(kind) || "error".equals(kind))) {
                status = 400;
            } else {
                System.out.println(target);
                reports.add(query);
                status = 204;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> parse(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        final CrashIntake intake = new CrashIntake(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("crash intake at " + intake.endpoint());
    }
}
