/*
 * Volley POST request that sends a map as form fields and parses the reply body as a JSONObject.
 * Volley calls getParams to build the body and parseNetworkResponse on its worker thread. It then
 * calls deliverResponse with the parsed object for the success listener. Parse failures go to the
 * error listener given to the constructor.
 */
package com.fenlazo.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表单POST请求，返回JSONObject
 */
public class MapPostRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;

    /**
     * Kept by reference and read only when getParams runs, so changes made to the map after the
     * request is queued can still be sent.
     */
    private final Map<String, ?> params;

    public MapPostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                          Map<String, ?> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Each value is sent as its toString, and null is sent as an empty string.
            form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return form;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            String json = new String(response.data, StandardCharsets.UTF_8);
            // Cache headers are parsed from the response so Volley's cache can store the reply.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A body that is not a JSON object becomes a ParseError, which Volley passes to the
            // error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on the main thread by default, so the listener may update views.
        listener.onResponse(response);
    }
}
