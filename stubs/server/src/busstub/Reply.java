package busstub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** One answer of the replacement: the envelope {success, msg, obj}, a page or a picture. */
public class Reply {

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    private static Reply envelope(boolean success, String msg, Object obj) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("msg", msg);
        json.add("obj", Data.gson.toJsonTree(obj));
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply ok(Object obj) {
        return envelope(true, "操作成功", obj);
    }

    public static Reply ok(String msg, Object obj) {
        return envelope(true, msg, obj);
    }

    public static Reply fail(String msg) {
        return envelope(false, msg, null);
    }

    static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply png() throws IOException {
        return new Reply(200, "image/png", Files.readAllBytes(Paths.get(Data.folder(), "blank.png")));
    }
}
