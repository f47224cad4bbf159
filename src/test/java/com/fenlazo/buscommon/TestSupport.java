package com.fenlazo.buscommon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.fenlazo.javabean.UserInfo;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import busstub.BackendServer;
import busstub.Data;

/** Starts the backend replacement, logs a user in, and waits for its answers on the main looper. */
public class TestSupport {

    public static void startServer() throws Exception {
        BackendServer.start();
    }

    /** Launches MainActivity on a phone where location is allowed: the home screen then asks for no permission. */
    public static ActivityController<MainActivity> startHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Idles the main looper until cond holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met within 10 s");
    }

    public static void login(String code) {
        JsonObject user = Data.user(code);
        SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
        UserInfo userInfo = new UserInfo();
        userInfo.setUserid(user.get("userid").getAsString());
        userInfo.setName(user.get("name").getAsString());
        userInfo.setPhoto(BackendServer.baseUrl() + user.get("photo").getAsString());
        globalVar.setUserCode(code);
        globalVar.setUserInfo(userInfo);
        globalVar.getSharedPreferences("config_user", 0).edit().putString("userId", userInfo.getUserid()).commit();
    }
}
