/*
 * Builds a multipart/form-data body for a Volley request and parses the reply as a JSON object.
 * Subclasses supply text fields through getStringParts and files through getFileParts. getBody
 * writes all text parts, then all file parts, then the closing boundary. getBodyContentType
 * announces the same per-instance boundary, so the server can split the parts. The reply is
 * decoded with the charset from its headers and handed to the listener.
 */
package app.common.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * multipart/form-data 请求：getStringParts() 的文本字段和 getFileParts() 的文件，调用方重写这两个方法
 */
public class MultipartRequest extends Request<JSONObject> {

    private static final String LINE_END = "\r\n";
    /**
     * Fixed for the life of the request, so the header from getBodyContentType and the separators
     * written by getBody match. It is four dashes followed by the 32 hex characters of a UUID with
     * its hyphens removed.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replaceAll("-", "");
    private Response.Listener<JSONObject> listener;

    public MultipartRequest(int method, String url, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Both part getters return empty maps here, so an instance that overrides neither sends only
     * the closing boundary. Override them to map each field name to a file or to a text value.
     */
    public Map<String, File> getFileParts() {
        return new HashMap<>();
    }

    public Map<String, String> getStringParts() {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : getStringParts().entrySet()) {
                writeText(bos, "--" + boundary + LINE_END);
                writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                writeText(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                writeText(bos, entry.getValue() + LINE_END);
            }
            for (Map.Entry<String, File> entry : getFileParts().entrySet()) {
                File file = entry.getValue();
                // Guessed from the file name's extension; when no type is known the part falls
                // back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                writeText(bos, "--" + boundary + LINE_END);
                writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                        + file.getName() + "\"" + LINE_END);
                writeText(bos, "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType)
                        + LINE_END + LINE_END);
                // File bytes are copied in 4096-byte chunks straight into the body. A missing or
                // unreadable file throws IOException, which the outer catch turns into a
                // RuntimeException.
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, length);
                    }
                }
                // Each part's data must end with CRLF before the next boundary line begins.
                writeText(bos, LINE_END);
            }
            // The closing boundary carries two trailing dashes, telling the server that no more
            // parts follow.
            writeText(bos, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    private void writeText(ByteArrayOutputStream bos, String text) throws UnsupportedEncodingException {
        // Every header line and text value, including file names, is encoded as UTF-8, matching
        // the charset declared in each text part.
        byte[] bytes = text.getBytes("UTF-8");
        bos.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the response headers, defaulting to UTF-8. A body that is
            // not valid JSON becomes a ParseError for the error listener.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
