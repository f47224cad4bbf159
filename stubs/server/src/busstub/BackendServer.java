/*
 * Replacement for the app's backend (shared/API.md), which cannot be had: a small HTTP server on the port and path
 * of the setting api.baseUrl, answering from stubs/server/data.json and what the app submits (kept in memory).
 * Started in-process by the tests and the phone stand-in, or on its own: java busstub.BackendServer [data.json].
 */
package busstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    public interface Endpoint {
        Reply handle(Req req) throws Exception;
    }

    private static final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    private static boolean started;

    public static String baseUrl() {
        return System.getProperty("api.baseUrl", "http://127.0.0.1:18931/transportationtrip/mobile/");
    }

    public static int socketPort() {
        return URI.create(System.getProperty("api.socketUrl",
                "ws://127.0.0.1:18932/transportationtrip/mobile/webSocket/webSocketServer.do")).getPort();
    }

    public static void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** Starts the server once; a server already bound by this process (another class loader) is kept. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        URI base = URI.create(baseUrl());
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        } catch (BindException e) {
            return;
        }
        Data.root();
        BusEndpoints.register();
        UserEndpoints.register();
        CardEndpoints.register();
        BusCodeEndpoints.register();
        AgedEndpoints.register();
        String basePath = base.getPath();
        server.createContext("/", exchange -> serve(exchange, basePath));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange, String basePath) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        }
        path = path.replaceFirst("^/", "");
        Reply reply;
        try {
            Endpoint endpoint = routes.get(path);
            if (endpoint != null) {
                reply = endpoint.handle(new Req(exchange));
            } else if (path.endsWith(".png")) {
                reply = Reply.png();
            } else {
                reply = Reply.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.fail("服务器错误：" + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("stub.data", args[0]);
        }
        start();
        System.out.println("backend replacement on " + baseUrl() + " and web socket port " + socketPort());
    }
}
