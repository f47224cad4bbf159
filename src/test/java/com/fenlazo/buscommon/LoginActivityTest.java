/*
 * Drives LoginActivity against the test server through three attempts. A missing password is
 * refused locally with a toast. A wrong password is refused by the server and the screen stays
 * open. The right password closes the screen with result code 100. After success it checks that
 * the application object holds the user code and profile, with the photo path prefixed by the
 * server's base URL, and that the user id is stored in the config_user preferences.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.fenlazo.sys.SystemGlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import busstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyFieldAndWrongPasswordAreRefusedRightOneLogsIn() throws Exception {
        TestSupport.startServer();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.et_phone);
        EditText password = activity.findViewById(R.id.et_password);
        View login = activity.findViewById(R.id.btn_login);

        phone.setText("13800000002");
        login.performClick();
        // No idling here: the empty-password toast is shown synchronously inside the click, before
        // any request.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        password.setText("654321");
        login.performClick();
        TestSupport.idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        password.setText("123456");
        login.performClick();
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(100, shadowOf(activity).getResultCode());
        SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
        assertEquals("u_user", globalVar.getUserCode());
        assertEquals("李秀英", globalVar.getUserInfo().getName());
        assertEquals(BackendServer.baseUrl() + "app/photo/1002.png", globalVar.getUserInfo().getPhoto());
        assertEquals("1002", activity.getSharedPreferences("config_user", 0).getString("userId", ""));
    }
}
