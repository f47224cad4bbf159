/*
 * GET request for JSON replies. The constructor fixes the method and sends no body, and callers
 * append buildQuery's result to the endpoint URL before constructing it.
 */
package com.fenlazo.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * GET请求，返回JSONObject
 */
public class ApiRequest extends JsonObjectRequest {

    public ApiRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
    }

    /**
     * 拼接查询串 ?k=v&k2=v2
     */
    public static String buildQuery(Map<String, ?> params) {
        // Example: {lineId=15} gives ?lineId=15, and an empty map gives an empty string, which
        // leaves the URL unchanged.
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                query.append(query.length() == 0 ? "?" : "&");
                // Keys and values are form-encoded, so a space becomes + and & becomes %26. Pair
                // order follows the map's iteration order.
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
                // A null value is sent as an empty value, giving k=.
                query.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query.toString();
    }
}
