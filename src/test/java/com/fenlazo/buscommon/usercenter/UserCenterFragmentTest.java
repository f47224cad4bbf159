/*
 * Checks the user tab of the home screen before and after login. When logged out, the name shows
 * the login prompt, both record entries open the login screen and the about entry opens the about
 * screen. After TestSupport.login and a pause/resume of the activity, the user's name shows, and
 * the record entries open the recharge record and IC card apply record screens.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.MainActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

    @Test
    public void showsUserNameOpensEntriesAndAsksLoginForRecords() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = TestSupport.startHome();
        MainActivity activity = controller.get();
        // Clicking the user tab first shows the user center, whose views the rest of the test
        // finds and clicks.
        activity.findViewById(R.id.tab_user).performClick();
        TextView name = activity.findViewById(R.id.tv_user_name);

        assertEquals("点击登录", name.getText().toString());
        assertEquals(LoginActivity.class.getName(), clickAndStarted(activity, R.id.tv_recharge_record));
        assertEquals(LoginActivity.class.getName(), clickAndStarted(activity, R.id.tv_apply_record));
        assertEquals(AboutUserActivity.class.getName(), clickAndStarted(activity, R.id.tv_about));

        TestSupport.login("u_user");
        // The pause/resume cycle gives the screen a chance to read the new login state before the
        // name is checked.
        controller.pause().resume();
        assertEquals("李秀英", name.getText().toString());
        assertEquals(RechargeRecordActivity.class.getName(), clickAndStarted(activity, R.id.tv_recharge_record));
        assertEquals(ICCardApplyRecordActivity.class.getName(), clickAndStarted(activity, R.id.tv_apply_record));
    }

    /**
     * This clicks the view and returns the class name of the activity the click started.
     * Robolectric's getNextStartedActivity takes that intent off its queue, so each call sees only
     * its own click. A click that starts nothing gives null there, and this line then throws.
     */
    static String clickAndStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
