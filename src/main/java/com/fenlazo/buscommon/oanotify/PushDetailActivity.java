/*
 * Shows a pushed notice whose title and content come from a JSON string in the launching intent's
 * "data" extra. If a non-empty user id is stored in the "config_user" preferences, it then posts
 * that user id and the notice's oaId to the appViewOa endpoint through the shared Volley queue.
 * onCreate sets up the layout, view binding, preferences, back button and queue, then parses the
 * data, then sends the request, so each step finds the state it needs.
 */
package com.fenlazo.buscommon.oanotify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ApiConfig;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.MapPostRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDetailActivity extends Activity {
    @BindView(R.id.tv_title)
    TextView tv_title;//通知标题
    @BindView(R.id.tv_content)
    TextView tv_content;//通知内容
    @BindView(R.id.ok)
    Button ok;
    @BindView(R.id.fanhui)
    Button fanhui;
    @BindView(R.id.title)
    TextView title;

    SystemGlobalVar globalVar = SystemGlobalVar.getInstance();

    PushDetailActivity activity;

    RequestQueue requestQueue;

    /**
     * Stays empty if parsing fails before the oaId key is read, in which case the request is still
     * sent with an empty oaId.
     */
    String oaId = "";//当前通知ID

    /**
     * Looks views up in the layout set by onCreate, so it must run after setContentView; the back
     * button simply closes this screen.
     */
    private void initViews() {
        title = findViewById(R.id.title);
        title.setText("通知详情");
        ok = findViewById(R.id.ok);
        fanhui = findViewById(R.id.fanhui);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Reads prefs and requestQueue, which onCreate fills before calling this, so calling it
     * earlier would dereference null fields.
     */
    private void requestDetail() {
        String url = ApiConfig.baseUrl + "a/oa/oaNotify/appViewOa";
        Map<String, String> params = new HashMap<>();
        params.put("userId", prefs.getString("userId", ""));
        params.put("oaId", oaId);
        MapPostRequest request = new MapPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, params);
        requestQueue.add(request);
    }

    private SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail);
        activity = this;
        ButterKnife.bind(this);
        prefs = getSharedPreferences("config_user", Context.MODE_PRIVATE);
        initViews();
        String data = getIntent().getStringExtra("data");
        System.err.println("PushDetailActivity获取的数据:" + data);
        requestQueue = SystemGlobalVar.requestQueue;
        try {
            // Each key is read in turn, so a missing key throws and skips the rest: with no
            // "content", the content view keeps its layout text and oaId stays empty.
            tv_title.setText(new JSONObject(data).getString("title"));
            tv_content.setText(new JSONObject(data).getString("content"));
            oaId = new JSONObject(data).getString("oaId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty stored user id means no login, so only a toast is shown and nothing is sent.
        if (prefs.getString("userId", "") != null && !"".equals(prefs.getString("userId", ""))) {
            requestDetail();
        } else {
            ToastUtil.show(activity, "没有登录!", Toast.LENGTH_SHORT);
        }
    }
}
