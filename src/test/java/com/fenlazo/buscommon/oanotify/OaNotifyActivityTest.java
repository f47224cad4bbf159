/*
 * Checks that both notice entries on the home screen open OaNotifyActivity and that a logged-in
 * user's list shows the fixture's notices with their read state. Opening a notice's detail must
 * record the user in the stub's "notices" data, so a freshly opened list then shows that notice as
 * read.
 */
package com.fenlazo.buscommon.oanotify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.MainActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import busstub.Data;

@RunWith(RobolectricTestRunner.class)
public class OaNotifyActivityTest {

    @Test
    public void homeEntriesOpenNoticesAndTapShowsDetailAndMarksRead() throws Exception {
        TestSupport.startServer();
        MainActivity main = TestSupport.startHome().get();
        // Both the icon and the text label must start the list; each click's intent is consumed
        // before the next click.
        for (int entry : new int[]{R.id.iv_gonggao, R.id.tv_tzgg}) {
            main.findViewById(entry).performClick();
            assertEquals(OaNotifyActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        TestSupport.login("u_user");
        ListView list = openList();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("老年卡年审开始办理", itemText(list, 0, R.id.tv_tzgg_title));
        assertEquals("未读", itemText(list, 0, R.id.tv_result));

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf((OaNotifyActivity) list.getContext()).getNextStartedActivity();
        // The thread count must be unchanged after the detail marks the notice read, so that
        // request adds no Volley threads.
        long threads = TestSupport.volleyThreads();
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, intent).setup().get();
        assertEquals("老年卡年审开始办理", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        TestSupport.idleUntil(() -> readBy("n3", "1002"));
        assertEquals(threads, TestSupport.volleyThreads());
        // openList builds a new activity and reloads from the server, so the row reflects the
        // state after marking read.
        assertEquals("已读", itemText(openList(), 0, R.id.tv_result));
    }

    static ListView openList() {
        OaNotifyActivity activity = Robolectric.buildActivity(OaNotifyActivity.class).setup().get();
        // The pull-to-refresh widget wraps the real ListView, and its adapter is set only once the
        // load returns, hence the wait.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Returns false when the notice is missing or has no readUserIds array yet, so polling
     * continues until the user id is added.
     */
    static boolean readBy(String noticeId, String userId) {
        for (JsonElement e : Data.array("notices")) {
            JsonObject notice = e.getAsJsonObject();
            if (notice.get("id").getAsString().equals(noticeId) && notice.has("readUserIds")) {
                return notice.getAsJsonArray("readUserIds").contains(new JsonPrimitive(userId));
            }
        }
        return false;
    }

    static String itemText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
