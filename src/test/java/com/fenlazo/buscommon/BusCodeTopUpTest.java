/*
 * Robolectric test of the home screen's top-up button. For a user whose data holds a saved card it
 * expects the bridge web view opened on the deposit page for that card number. For another user it
 * expects the bus-code screen instead. The same activity is reused across both logins, so the
 * button must read the current user on each tap.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlazo.buscommon.buscode.BusCodeActivity;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusCodeTopUpTest {

    @Test
    public void topUpOpensTheDepositPageOfTheSavedCardElseTheBusCode() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_code");
        MainActivity activity = TestSupport.startHome().get();
        Intent deposit = topUp(activity);
        assertEquals(BusCodeBridgeWebViewActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals("乘车码充值", deposit.getStringExtra("title"));
        assertEquals("https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=3301000000001004",
                deposit.getStringExtra("url"));

        TestSupport.login("u_aged");
        assertEquals(BusCodeActivity.class.getName(), topUp(activity).getComponent().getClassName());
    }

    static Intent topUp(MainActivity activity) {
        activity.findViewById(R.id.iv_machongzhi).performClick();
        // The start is not immediate, so the looper is idled until an intent is queued; peek
        // leaves it in place for getNextStartedActivity to take.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
