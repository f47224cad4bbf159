package busstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The replacement's data: data.json as read at start, then changed in memory by what the app submits. */
public class Data {

    public static final Gson gson = new Gson();
    private static JsonObject root;

    static String file() {
        return System.getProperty("stub.data", "stubs/server/data.json");
    }

    static String folder() {
        return new File(file()).getAbsoluteFile().getParent();
    }

    public static synchronized JsonObject root() {
        if (root == null) {
            try {
                root = JsonParser.parseString(Files.readString(Paths.get(file()))).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    public static synchronized JsonArray array(String key) {
        if (!root().has(key)) {
            root().add(key, new JsonArray());
        }
        return root().getAsJsonArray(key);
    }

    /** The first object of the array under key whose field has the value, else null. */
    public static JsonObject find(String key, String field, String value) {
        for (JsonElement item : array(key)) {
            if (item.getAsJsonObject().get(field).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    public static JsonObject user(String code) {
        return find("users", "code", code);
    }

    /** The page asked for by the parameters page (from 1) and rows (20 if absent). */
    public static <T> List<T> page(List<T> items, Req req) {
        int rows = req.intParam("rows", 20);
        int from = Math.min(items.size(), (req.intParam("page", 1) - 1) * rows);
        return items.subList(from, Math.min(items.size(), from + rows));
    }
}
