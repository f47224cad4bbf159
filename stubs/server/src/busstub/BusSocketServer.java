/*
 * The bus-position web socket of the backend replacement (shared/API.md): on {"key":"1","lineId":"N"} it moves each bus
 * of line N one step along the line and answers {"obj":[BusCar...]}.
 */
package busstub;

import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class BusSocketServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);

    BusSocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the server and waits until it listens, so that a client connecting right after finds it. */
    static void startOn(int port) {
        BusSocketServer server = new BusSocketServer(port);
        server.start();
        try {
            server.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject request = Data.gson.fromJson(message, JsonObject.class);
        if ("1".equals(request.get("key").getAsString())) {
            JsonObject answer = new JsonObject();
            answer.add("obj", Data.gson.toJsonTree(BusEndpoints.moveBuses(request.get("lineId").getAsInt())));
            conn.send(answer.toString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null) {
            started.countDown();
        }
    }
}
