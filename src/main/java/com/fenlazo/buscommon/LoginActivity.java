/*
 * Login screen: checks that a phone number and password were entered, then posts them to the login
 * endpoint. On success it stores the returned user in the application object and the user id in
 * the config_user preferences, then closes with result code 100. A rejected login shows the
 * server's message and a network failure shows a generic toast; both leave the screen open.
 * initViews must run before any click, since login reads the fields it fills.
 */
package com.fenlazo.buscommon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ApiConfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.javabean.UserInfo;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.MapPostRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：成功后保存用户，返回结果码100
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Set to this activity in initViews; the callbacks use it as the Context for toasts and the
     * loading dialog.
     */
    LoginActivity context;
    SystemGlobalVar globalVar;

    ImageView backButton;
    TextView titleView;
    EditText phoneEdit;
    EditText passwordEdit;
    Button loginButton;

    private void login() {
        // The phone number is trimmed but the password is sent exactly as typed, so spaces in it
        // count.
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(context, "请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(context, "请输入密码");
            return;
        }
        // Each callback, success, rejection or network error, dismisses this loading indicator
        // before doing anything else.
        globalVar.showLoading(context);
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        MapPostRequest request = new MapPostRequest(ApiConfig.baseUrl + "app/login/login.do", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                globalVar.dismissLoading();
                try {
                    if (response.getBoolean("success")) {
                        JSONObject obj = response.getJSONObject("obj");
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserid(obj.getString("userid"));
                        userInfo.setName(obj.getString("name"));
                        // A null photo is stored as an empty string, so readers of the user info
                        // get text rather than null. userid, name and code must be present;
                        // otherwise the JSONException is only logged and the screen stays open.
                        userInfo.setPhoto(obj.isNull("photo") ? "" : obj.getString("photo"));
                        globalVar.setUserCode(obj.getString("code"));
                        globalVar.setUserInfo(userInfo);

                        // Saved under the key userId in config_user, the same preferences and key
                        // OaNotifyActivity reads. commit writes synchronously, so the id is on
                        // disk before the activity finishes.
                        SharedPreferences.Editor editor = getSharedPreferences("config_user", MODE_PRIVATE).edit();
                        editor.putString("userId", userInfo.getUserid());
                        editor.commit();

                        // Result code 100 tells the starting activity the login succeeded. Leaving
                        // through the back button finishes without setting a result, so the caller
                        // gets the default cancelled result.
                        setResult(100);
                        finish();
                    } else {
                        ToastUtil.show(context, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                globalVar.dismissLoading();
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
            }
        }, params);
        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            finish();
        } else if (v.getId() == R.id.btn_login) {
            login();
        }
    }

    private void initViews() {
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("登录");
        phoneEdit = findViewById(R.id.et_phone);
        passwordEdit = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }
}
