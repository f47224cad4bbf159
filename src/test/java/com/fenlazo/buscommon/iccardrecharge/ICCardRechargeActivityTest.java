/*
 * Runs the IC-card recharge screen against the stub server. A card query either fills the holder's
 * name and ID number or toasts for an unknown card. The recharge button validates the number, the
 * payment method and the amount, in that order. Each payment choice must leave an unpaid order for
 * "u_card" in the stub's "cardOrders" array.
 */
package com.fenlazo.buscommon.iccardrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import busstub.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ICCardRechargeActivityTest {

    @Test
    public void queriesTheCardChecksTheFormAndMakesUnpaidOrders() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_card");
        ICCardRechargeActivity activity = Robolectric.buildActivity(ICCardRechargeActivity.class).setup().get();
        EditText cardNo = activity.findViewById(R.id.edt_phone);
        TextView name = activity.findViewById(R.id.tv_name);

        cardNo.setText("3708000100012345");
        activity.findViewById(R.id.btn_check).performClick();
        TestSupport.idleUntil(() -> name.getText().toString().equals("张伟"));
        assertEquals("370802199003073012", ((TextView) activity.findViewById(R.id.tv_cardnumber)).getText().toString());
        cardNo.setText("3708000199999999");
        activity.findViewById(R.id.btn_check).performClick();
        // A card number absent from the stub data is answered with a toast.
        TestSupport.idleUntil(() -> "未查询到该卡信息".equals(ShadowToast.getTextOfLatestToast()));

        cardNo.setText("");
        assertToastOnRecharge(activity, "充值号码不能为空");
        cardNo.setText("3708000100012345");
        assertToastOnRecharge(activity, "请选择充值方式");
        activity.findViewById(R.id.rl_alipay).performClick();
        assertToastOnRecharge(activity, "请选择充值金额");

        RecyclerView amounts = activity.findViewById(R.id.rv_recharge);
        // Amount position 1 is the choice expected to produce the stored price "30".
        amounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.btn_recharge).performClick();
        // The Alipay order is stored even though payment then fails, so an unpaid record remains.
        TestSupport.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertOrderStored("alipay");

        activity.findViewById(R.id.rl_weixinpay).performClick();
        activity.findViewById(R.id.btn_recharge).performClick();
        // The stored order alone is not enough: the latest dialog must also have closed, so the
        // request has finished before the screen is checked.
        TestSupport.idleUntil(() -> findOrder("wxpay") != null && !ShadowDialog.getLatestDialog().isShowing());
        assertOrderStored("wxpay");
        // WeChat is not installed here: sendReq fails and the screen stays
        assertFalse(activity.isFinishing());
    }

    static void assertToastOnRecharge(ICCardRechargeActivity activity, String toast) {
        activity.findViewById(R.id.btn_recharge).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first "u_card" order with the given pay type, read under the Data.class lock, or
     * null while none exists, which is what the wait above polls.
     */
    static JsonObject findOrder(String payType) {
        synchronized (Data.class) {
            for (JsonElement e : Data.array("cardOrders")) {
                JsonObject order = e.getAsJsonObject();
                if (order.get("code").getAsString().equals("u_card") && order.get("payType").getAsString().equals(payType)) {
                    return order;
                }
            }
        }
        return null;
    }

    /**
     * Both pay types must store orderType "0" and type "1", and paid must still be false.
     */
    static void assertOrderStored(String payType) {
        JsonObject order = findOrder(payType);
        assertEquals("3708000100012345", order.get("cardNum").getAsString());
        assertEquals("30", order.get("price").getAsString());
        assertEquals("0", order.get("orderType").getAsString());
        assertEquals("1", order.get("type").getAsString());
        assertFalse(order.get("paid").getAsBoolean());
    }
}
