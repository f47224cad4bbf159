/*
 * Application subclass that holds process-wide state: a static handle to itself, one Volley
 * request queue, a first-launch flag read at startup, the logged-in user's code and profile, the
 * last known coordinates and one shared loading dialog. The user code and profile live only in
 * memory here; nothing in this class writes them to storage. onCreate must run before getInstance
 * or requestQueue are used, since both are null until then.
 */
package com.fenlazo.sys;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenlazo.javabean.UserInfo;

/**
 * 全局对象：请求队列、登录用户、当前位置、加载框
 */
public class SystemGlobalVar extends Application {

    private static SystemGlobalVar instance;

    public static RequestQueue requestQueue;

    private boolean firstLaunch;

    private String userCode = "";

    public UserInfo userInfo;

    private double latitude;

    private double longitude;

    private ProgressDialog loadingDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        // 首次启动：此次运行内为true，之后的启动为false
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        // Reads the stored flag before overwriting it, so only the first run sees true until the
        // config preferences are cleared; commit writes synchronously, so the flag is saved before
        // onCreate returns.
        firstLaunch = config.getBoolean("firstLaunch", true);
        config.edit().putBoolean("firstLaunch", false).commit();
    }

    public static SystemGlobalVar getInstance() {
        return instance;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void showLoading(Context context) {
        // Dismisses any dialog still showing first, so at most one loading dialog is held here and
        // a repeated call does not leave one on screen.
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("加载中...");
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
