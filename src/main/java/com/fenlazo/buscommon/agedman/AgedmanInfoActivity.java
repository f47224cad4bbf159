/*
 * Screen for the senior citizen card annual review. The submit button trims and checks the card
 * number, then check posts it with the user code to app/agedManCard/check.do. Any parsed reply,
 * success or refusal, opens CheckResultActivity with its success flag and message. The record
 * button opens AgedmanRecordActivity. The loading indicator on the application object is shown
 * before the request and dismissed first in both callbacks.
 */
package com.fenlazo.buscommon.agedman;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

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

import app.config.ApiConfig;

/**
 * 老年卡年审：填写老年卡卡号提交审核，查看年审记录
 */
public class AgedmanInfoActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners can pass it as a Context; inside them, this
     * refers to the listener.
     */
    AgedmanInfoActivity activity;
    /**
     * The Application must be a SystemGlobalVar, or the cast in onCreate throws
     * ClassCastException.
     */
    SystemGlobalVar globalVar;

    @BindView(R.id.fanhui)
    ImageView iv_back;

    @BindView(R.id.layout_title)
    TextView tv_title;

    @BindView(R.id.et_card_num)
    EditText et_card_num;

    @BindView(R.id.btn_submit)
    Button btn_submit;

    @BindView(R.id.btn_record)
    Button btn_record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_info);
        activity = this;
        globalVar = (SystemGlobalVar) getApplication();
        // Binding needs the layout already set. The @BindView fields stay null until this call, so
        // the listeners are attached only after it.
        ButterKnife.bind(this);

        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title.setText("老年卡年审");

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cardNum = et_card_num.getText().toString().trim();
                // Because of the trim above, a number made only of spaces counts as empty and no
                // request is sent.
                if (TextUtils.isEmpty(cardNum)) {
                    ToastUtil.show(activity, "请输入老年卡卡号");
                    return;
                }
                check(cardNum);
            }
        });

        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, AgedmanRecordActivity.class));
            }
        });
    }

    //提交年审
    private void check(String cardNum) {
        globalVar.showLoading(activity);
        Map<String, String> params = new HashMap<>();
        // The server receives the user code from the application object as code, together with
        // cardNum, as form fields.
        params.put("code", globalVar.getUserCode());
        params.put("cardNum", cardNum);
        MapPostRequest request = new MapPostRequest(ApiConfig.baseUrl + "app/agedManCard/check.do", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the indicator closes even when the reply lacks
                // success or msg and JSONException is thrown.
                globalVar.dismissLoading();
                try {
                    // A successful check and a refused check both go to the result screen; a
                    // malformed reply shows nothing beyond the printed stack trace.
                    Intent intent = new Intent(activity, CheckResultActivity.class);
                    intent.putExtra("success", response.getBoolean("success"));
                    intent.putExtra("msg", response.getString("msg"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                globalVar.dismissLoading();
                // Network failures, HTTP error statuses and unparsable bodies all arrive here
                // through MapPostRequest and give the same toast.
                ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
            }
        }, params);
        SystemGlobalVar.requestQueue.add(request);
    }
}
