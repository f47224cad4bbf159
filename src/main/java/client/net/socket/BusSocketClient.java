/*
 * Abstract Java-WebSocket client whose open, close and error callbacks only write an info log
 * under the tag BusSocketClient. A subclass must supply onMessage, and callers connect through the
 * inherited connect methods.
 */
package client.net.socket;

import com.fenlazo.utils.LogUtil;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 车辆实时位置的WebSocket客户端，消息由使用者在onMessage中处理
 */
public abstract class BusSocketClient extends WebSocketClient {

    public BusSocketClient(URI serverUri) {
        // Draft_6455 fixes the handshake and framing to the standard RFC 6455 protocol.
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogUtil.logWithTag("BusSocketClient", "onOpen()");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The remote flag is not logged, so the log does not show which side closed.
        LogUtil.logWithTag("BusSocketClient", "onClose() " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        LogUtil.logWithTag("BusSocketClient", "onError() " + ex);
    }
}
