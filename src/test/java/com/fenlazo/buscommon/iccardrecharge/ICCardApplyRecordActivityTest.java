/*
 * Loads the application record list once offline and once online. It then checks that the
 * fixture's rows show each name, status text and status colour, and that tapping a row opens
 * ICCardApplyRecordDetailActivity with that application's fields.
 */
package com.fenlazo.buscommon.iccardrecharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICCardApplyRecordActivityTest {

    @Test
    public void listsTheApplicationsWithTheirStatusAndOpensTheDetail() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_card");
        // offline: the failed load takes its loading dialog down
        TestSupport.offline(() -> Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup());
        TestSupport.idleUntil(() -> !TestSupport.loading());
        ICCardApplyRecordActivity activity = Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.listView.getAdapter() != null && activity.listView.getAdapter().getCount() >= 3);
        // the data's three applications, oldest last (a test may have added newer ones)
        int count = activity.listView.getAdapter().getCount();
        assertRow(activity, count - 1, "姓名 张伟", "已完成", "#4F85F1");
        assertRow(activity, count - 2, "姓名 张小雨", "待领卡", "#4F85F1");
        // The submitted status text carries a trailing space, and its colour differs from the blue
        // of the other two statuses.
        assertRow(activity, count - 3, "姓名 张建华", "已提交 ", "#F1B000");

        View row = activity.listView.getAdapter().getView(count - 2, null, activity.listView);
        // performItemClick fires the list's click listener with that row's position and id, so the
        // next started intent belongs to that application.
        activity.listView.performItemClick(row, count - 2, count - 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        View detail = Robolectric.buildActivity(ICCardApplyRecordDetailActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        assertText(detail, R.id.tv_name, "张小雨");
        // The expected creation time is formatted with the activity's own dateFormat, so it
        // matches whatever zone and pattern the activity uses.
        assertText(detail, R.id.tv_create_time, activity.dateFormat.format(new java.util.Date(1712718000000L)));
        assertText(detail, R.id.tv_status, "待领卡");
        assertText(detail, R.id.tv_status_time, "2024-04-12 10:00");
        assertText(detail, R.id.tv_address, "火车站公交服务点");
        assertText(detail, R.id.tv_pay_flag, "已支付");
        // An application without a remark must show empty text.
        assertText(detail, R.id.tv_remark, "");
    }

    /**
     * Builds a fresh row view from the adapter and checks the name, the status text and the status
     * TextView's current colour against a hex string.
     */
    static void assertRow(ICCardApplyRecordActivity activity, int position, String name, String status, String color) {
        View row = activity.listView.getAdapter().getView(position, null, activity.listView);
        assertText(row, R.id.tv_tzgg_title, name);
        assertText(row, R.id.tv_result, status);
        assertEquals(Color.parseColor(color), ((TextView) row.findViewById(R.id.tv_result)).getCurrentTextColor());
    }

    static void assertText(View parent, int id, String text) {
        assertEquals(text, ((TextView) parent.findViewById(id)).getText().toString());
    }
}
