package com.fenlazo.buscommon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;

import com.fenlazo.javabean.UserInfo;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.config.ApiConfig;

import busstub.BackendServer;
import busstub.Data;

/** Starts the backend replacement, logs a user in, and waits for its answers on the main looper. */
public class TestSupport {

    public static void startServer() throws Exception {
        BackendServer.start();
    }

    /** Launches MainActivity on a phone where location is allowed: the home screen then asks for no permission. */
    public static ActivityController<MainActivity> startHome() {
        // Granting both before launch keeps the home screen from starting a permission request.
        // That request would otherwise show up as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Idles the main looper until cond holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier cond) {
        // 500 rounds of a 20 ms sleep make about ten seconds, plus the idle time.
        for (int i = 0; i < 500; i++) {
            // Idle first, so callbacks posted by finished requests run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on. The round limit still ends
                // the wait.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met within 10 s");
    }

    /**
     * Runs action, and the main looper's work it posts, with the app pointed at a closed port:
     * the requests they make fail as when offline.
     */
    public static void offline(Runnable action) {
        String baseUrl = ApiConfig.baseUrl;
        // Nothing listens on loopback port 9, so requests fail at once.
        ApiConfig.baseUrl = "http://127.0.0.1:9/";
        try {
            action.run();
            // Idled inside the try, so posted work still sees the closed-port address.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored even when action throws, so later tests reach the server.
            ApiConfig.baseUrl = baseUrl;
        }
    }

    /** Whether the latest loading dialog is still on screen. */
    public static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Volley's network threads alive now. */
    public static long volleyThreads() {
        // Matched by class name, so dispatchers of every request queue are counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    public static void login(String code) {
        JsonObject user = Data.user(code);
        SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
        UserInfo userInfo = new UserInfo();
        userInfo.setUserid(user.get("userid").getAsString());
        userInfo.setName(user.get("name").getAsString());
        // The data holds a relative photo path, prefixed here as the login screen does.
        userInfo.setPhoto(BackendServer.baseUrl() + user.get("photo").getAsString());
        globalVar.setUserCode(code);
        globalVar.setUserInfo(userInfo);
        // Same key the login screen writes, so screens reading the user id see this user.
        globalVar.getSharedPreferences("config_user", 0).edit().putString("userId", userInfo.getUserid()).commit();
    }
}
