/*
 * Checks the real-time bus screen. With coordinates set on the application object first, it lists
 * four nearby lines, each with its nearest stop and distance. It filters the lines by the search
 * text and opens a line's detail on a list click. When nothing matches, it shows an empty message
 * in place of the list.
 */
package com.fenlazo.buscommon.bus;

import static com.fenlazo.buscommon.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenlazo.buscommon.TestSupport;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.sys.SystemGlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnTimeActivityTest {

    @Test
    public void listsNearbyLinesSearchesByNameAndOpensALine() throws Exception {
        TestSupport.startServer();
        // Set before the activity is built, since the expected lines and distances depend on this
        // position.
        SystemGlobalVar.getInstance().setLatitude(35.415);
        SystemGlobalVar.getInstance().setLongitude(116.587);
        OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
        idleUntil(() -> activity.busLines.size() == 4);
        assertEquals("1 太白楼 72米", describe(activity.busLines.get(0)));
        assertEquals("18 古槐路口 304米", describe(activity.busLines.get(3)));

        activity.et_search.setText("18");
        idleUntil(() -> activity.busLines.size() == 2);
        assertEquals("18", activity.busLines.get(1).getLineName());
        // Position 1 picks the second filtered line, the one whose name is asserted just above.
        activity.lv_busLine.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLineDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(activity.busLines.get(1).getId(), ((BusLine) detail.getSerializableExtra("busLine")).getId());

        activity.et_search.setText("99");
        // The empty state hides the list and shows the message view instead.
        idleUntil(() -> activity.tv_empty.getVisibility() == View.VISIBLE);
        assertEquals("没有找到相关线路", activity.tv_empty.getText().toString());
        assertEquals(View.GONE, activity.lv_busLine.getVisibility());
    }

    static String describe(BusLine line) {
        return line.getLineName() + " " + line.getStation().getStationName() + " " + line.getDistanceStr();
    }
}
