/*
 * Checks the recharge record list of a logged-in user. The first page holds 20 orders, and each
 * row shows the order type and amount. Selecting the last row loads the next page. An offline load
 * of that page fails, and once loading has cleared, scrolling away and back to the end asks for
 * the same page again, which brings the count to 25.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeRecordActivityTest {

    @Test
    public void listsPaidOrdersByTypeAndLoadsNextPageAtTheEnd() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_user");
        RechargeRecordActivity activity = Robolectric.buildActivity(RechargeRecordActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("实体卡充值", itemText(list, 0, R.id.tv_tzgg_title));
        assertEquals("20.00", itemText(list, 0, R.id.tv_result));
        assertEquals("虚拟卡充值", itemText(list, 1, R.id.tv_tzgg_title));

        // offline, the next page fails and takes its dialog down; scrolling again loads that page
        TestSupport.offline(() -> list.setSelection(19));
        // This waits for the failed attempt to finish and its loading dialog to close before the
        // retry, so the two attempts do not overlap.
        TestSupport.idleUntil(() -> !TestSupport.loading());
        // Jumping to the top first means the next selection of row 19 is a new scroll to the end.
        list.setSelection(0);
        list.setSelection(19);
        // 25 paid orders: the second page holds the last 5 (the unpaid one is not listed)
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 25);
        assertEquals("实体卡充值", itemText(list, 24, R.id.tv_tzgg_title));
    }

    /**
     * This builds a new row view for the position without a recycled view, then reads one child's
     * text. It asks the adapter directly, so rows that are off screen can be checked too.
     */
    static String itemText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
