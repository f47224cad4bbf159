/*
 * Fetches the latest version record for ApiConfig.appType with a GET on the shared Volley queue
 * and compares it with ApiConfig.version. When the server's version is higher, a dialog offers to
 * open the download URL. The silent flag only suppresses the up-to-date, server-message and
 * network-error toasts, so a newer version is offered either way. The callbacks read silent when
 * the reply arrives, not when check is called.
 */
package com.fenlazo.buscommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.config.ApiConfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ApiRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本：有新版本时弹窗提示下载，静默检查时已是最新版本不提示
 */
public class UpdateChecker {

    private Context context;
    private boolean silent = false;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void check() {
        Map<String, String> params = new HashMap<>();
        params.put("type", ApiConfig.appType);
        // With appType "1" the request goes to baseUrl plus app/version/latest.do?type=1.
        ApiRequest request = new ApiRequest(ApiConfig.baseUrl + "app/version/latest.do" + ApiRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects success, msg and obj with version and url. A missing key throws
                    // JSONException, which is only printed, so the user sees nothing.
                    if (response.getBoolean("success")) {
                        JSONObject obj = response.getJSONObject("obj");
                        String version = obj.getString("version");
                        if (isNewer(version, ApiConfig.version)) {
                            showUpdateDialog(version, obj.getString("url"));
                        } else if (!silent) {
                            ToastUtil.show(context, "当前已是最新版本");
                        }
                    } else if (!silent) {
                        ToastUtil.show(context, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!silent) {
                    ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                }
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Needs an Activity context, because an AlertDialog needs a window token. It runs in Volley's
     * delivery callback, which is on the main thread by default.
     */
    private void showUpdateDialog(String version, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("最新版本：" + version + "，是否立即更新？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW hands the URL to whichever app handles it, and that app does
                        // the download.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * 按点分隔的各段数字比较版本号
     */
    private boolean isNewer(String latest, String current) {
        // split takes a regex, so the dot is escaped. Missing segments count as 0: latest 1.1
        // against current 1.0.5 compares 1 with 1, then 1 with 0, and gives true, while 1.0
        // against 1.0.0 stays equal throughout and gives false.
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            // Integer.parseInt throws NumberFormatException for a segment such as 2rc, so both
            // versions must contain only digits and dots.
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                // The first differing segment decides. For 1.0.10 against 1.0.9, 10 > 9 gives
                // true, where a plain string comparison would give the reverse.
                return latestPart > currentPart;
            }
        }
        // Equal versions are not newer, so an unchanged version leads to the up-to-date toast when
        // not silent.
        return false;
    }
}
