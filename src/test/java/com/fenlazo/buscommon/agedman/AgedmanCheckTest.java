/*
 * Walks the senior-card check from the home screen. The info screen rejects an empty card number
 * with a toast. Each submitted number opens a result screen whose verdict and message are
 * compared. The record screen shows a paged list whose status text and colour are checked per row.
 * The list check also covers a reused row view and loading the second page after a request that
 * failed while offline.
 */
package com.fenlazo.buscommon.agedman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.MainActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgedmanCheckTest {

    @Test
    public void checksFromHomeShowTheResultsAndThePagedRecords() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_aged");
        MainActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.iv_agedman).performClick();
        // The next screen is built from the intent the home screen started, so it gets the same
        // extras as in the app.
        AgedmanInfoActivity info = Robolectric.buildActivity(AgedmanInfoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        info.btn_submit.performClick();
        assertEquals("请输入老年卡卡号", ShadowToast.getTextOfLatestToast());

        assertResult(info, "3708600000012345", "审核成功", "持卡人赵桂兰年满60周岁，年审通过");
        assertResult(info, "3708600000067890", "审核失败", "持卡人赵志强未满60周岁，不能享受老年卡优惠");

        info.btn_record.performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(AgedmanRecordActivity.class.getName(), intent.getComponent().getClassName());
        AgedmanRecordActivity records = Robolectric.buildActivity(AgedmanRecordActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        // Each status has its own text colour; the submitted row passes null, so only its text is
        // compared there.
        assertRow(list, 0, "卡号 3708600000067890", "审核失败", Color.parseColor("#F10A0A"));
        assertRow(list, 1, "卡号 3708600000012345", "审核成功", Color.parseColor("#4F85F1"));
        assertRow(list, 2, "卡号 3708600000012345", "已提交", null);
        assertRow(list, 3, "卡号 3708600000012345", "转人工", Color.parseColor("#F1B000"));
        // a red row reused for a submitted record takes the plain colour again
        int plain = ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_result)).getCurrentTextColor();
        // Passes row 0's view, already coloured for a failed record, as convertView, so the
        // adapter must reset the colour and not keep the reused one.
        assertRow(list, 2, list.getAdapter().getView(0, null, list), "卡号 3708600000012345", "已提交", plain);

        // the data holds 19 earlier records: scrolling to the end loads the second page, again after a failed try
        TestSupport.offline(() -> list.setSelection(19));
        TestSupport.idleUntil(() -> !TestSupport.loading());
        // Moving away and back starts the end-of-list load again; it must still fire after the
        // failed try and add the one remaining record.
        list.setSelection(0);
        list.setSelection(19);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 21);
    }

    static void assertResult(AgedmanInfoActivity info, String cardNum, String result, String msg) {
        info.et_card_num.setText(cardNum);
        info.btn_submit.performClick();
        // Waits for the result screen's intent because the verdict comes back from the test
        // server.
        TestSupport.idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        CheckResultActivity activity = Robolectric.buildActivity(CheckResultActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals(result, activity.tv_result.getText().toString());
        assertEquals(msg, activity.tv_msg.getText().toString());
    }

    static void assertRow(ListView list, int position, String card, String status, Integer color) {
        assertRow(list, position, null, card, status, color);
    }

    static void assertRow(ListView list, int position, View convertView, String card, String status, Integer color) {
        View row = list.getAdapter().getView(position, convertView, list);
        assertEquals(card, ((TextView) row.findViewById(R.id.tv_tzgg_title)).getText().toString());
        TextView result = row.findViewById(R.id.tv_result);
        assertEquals(status, result.getText().toString());
        if (color != null) {
            assertEquals((int) color, result.getCurrentTextColor());
        }
    }
}
