/*
 * Covers the bus line detail screen and the timetable and route-map screens it opens, against the
 * test HTTP and WebSocket server. The detail screen loads the line's stops, opens a socket and, on
 * a timer, asks over it for bus positions. Each bus goes on the stop at its one-based
 * stationIndex, in one of three slots chosen by arriveState. Other tests cover direction reversal,
 * map markers moving, both screens not blocking on a silent socket server, and the timetable's
 * empty state.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import static com.fenlazo.buscommon.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.fenlazo.javabean.BusCar;
import com.fenlazo.javabean.BusLine;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.config.ApiConfig;
import busstub.Data;

@RunWith(RobolectricTestRunner.class)
public class BusLineDetailActivityTest {

    /**
     * Indexed by arriveState: 0, 1 and 2 pick the first, second and third location slot of a stop
     * row.
     */
    static final int[] LOCATIONS = {R.id.tv_location1, R.id.tv_location2, R.id.tv_location3};

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Builds the line the screens receive in their intent, parsed from lenient JSON with a fixed
     * starting stop; only id, name and terminus vary.
     */
    static Intent lineIntent(int id, String name, String stopStationName) {
        BusLine line = new Gson().fromJson("{id:" + id + ",lineName:'" + name + "',stopStationName:'" + stopStationName
                + "',tickPrice:'1',operationTime:'06:00-21:00',nextSendTime:'08:00',station:{id:1,stationName:'太白楼'}}", BusLine.class);
        return new Intent().putExtra("busLine", line);
    }

    static BusLineDetailActivity openLine1() {
        BusLineDetailActivity activity = Robolectric.buildActivity(BusLineDetailActivity.class,
                lineIntent(1, "1", "琵琶山路口")).setup().get();
        // Both must hold before polling: the stop list for placing buses, and an open socket for
        // the timer's request to go out.
        idleUntil(() -> activity.lv_busStation.getAdapter() != null && activity.webSocketClient.isOpen());
        return activity;
    }

    static View item(BusLineDetailActivity activity, int position) {
        // Asks the adapter for a fresh row, so the check sees what the adapter binds for that
        // position.
        return activity.lv_busStation.getAdapter().getView(position, null, activity.lv_busStation);
    }

    static void poll(long seconds) { // lets the screen's polling timer send a request over the socket
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void lineDetailShowsLiveBusesChangesDirectionAndOpensTimetableAndMap() {
        BusLineDetailActivity activity = openLine1();
        assertEquals("方向：琵琶山路口 票价:1元 06:00-21:00 发车时间：08:00", activity.tv_stopStation.getText() + " "
                + activity.tv_price.getText() + " " + activity.tv_time.getText() + " " + activity.tv_nextSendTime.getText());
        assertEquals(6, activity.lv_busStation.getAdapter().getCount());
        // A one-element array so the anonymous observer can set it; it turns true once the bus
        // answer refreshes the list.
        boolean[] changed = {false};
        activity.lv_busStation.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        poll(5);
        idleUntil(() -> changed[0]);
        for (JsonElement element : Data.array("lines").get(0).getAsJsonObject().getAsJsonArray("buses")) {
            JsonObject bus = element.getAsJsonObject();
            // stationIndex is one-based: a bus at index 2 appears on row 1.
            TextView location = item(activity, bus.get("stationIndex").getAsInt() - 1)
                    .findViewById(LOCATIONS[bus.get("arriveState").getAsInt()]);
            assertEquals(View.VISIBLE, location.getVisibility());
            assertEquals(bus.get("busPlate").getAsString(), location.getText().toString());
        }

        activity.tv_reversal.performClick();
        // Reversing switches to the opposite line, id 2, whose first stop is the old terminus; the
        // wait covers the reload of its stops.
        idleUntil(() -> activity.lineId == 2 && ((TextView) item(activity, 0).findViewById(R.id.tv_station)).getText().toString().equals("琵琶山路口"));
        assertEquals("方向：济宁火车站", activity.tv_stopStation.getText().toString());
        assertEquals("发车时间：" + activity.busLine.getNextSendTime(), activity.tv_nextSendTime.getText().toString());

        activity.ivTimetable.performClick();
        Intent timetable = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((BusLine) timetable.getSerializableExtra("busLine")).getId());
        activity.tv_map.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // Both screens open for the reversed line: the timetable gets id 2 in the line, and the
        // map gets it as a string extra.
        assertEquals(TimetableActivity.class.getName() + " " + RouteDisplayActivity.class.getName() + " 2",
                timetable.getComponent().getClassName() + " " + map.getComponent().getClassName() + " " + map.getStringExtra("busLineId"));
    }

    @Test
    public void busesAreMatchedToStopsByStationIndexAndShownByArriveState() {
        // a bus message before the stops have loaded is skipped
        ActivityController<BusLineDetailActivity> early = Robolectric.buildActivity(BusLineDetailActivity.class,
                lineIntent(1, "1", "琵琶山路口"));
        // The message arrives before setup, when no stop list exists yet; setup then succeeds, so
        // the message was dropped rather than thrown on.
        early.get().webSocketClient.onMessage("{obj:[{busPlate:'A',stationIndex:2,arriveState:0}]}");
        BusLineDetailActivity before = early.setup().get();
        idleUntil(() -> before.lv_busStation.getAdapter() != null);
        BusLineDetailActivity activity = openLine1();
        activity.webSocketClient.onMessage("{obj:[{busPlate:'A',stationIndex:2,arriveState:0},"
                + "{busPlate:'B',stationIndex:3,arriveState:1},{busPlate:'C',stationIndex:4,arriveState:2}]}");
        shadowOf(Looper.getMainLooper()).idle();
        // One character per slot: the plate where the slot is visible, a dash where it is hidden.
        // A at index 2, state 0 gives row 1 "A--"; B at index 3, state 1 gives row 2 "-B-".
        String[] expected = {"---", "A--", "-B-", "--C", "---", "---"};
        for (int i = 0; i < expected.length; i++) {
            View item = item(activity, i);
            StringBuilder shown = new StringBuilder();
            for (int location : LOCATIONS) {
                TextView view = item.findViewById(location);
                shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
            }
            assertEquals(expected[i], shown.toString());
        }
    }

    @Test
    public void routeMapMarksStopsAndMovesBuses() throws Exception {
        BusLineDetailActivity detail = openLine1();
        detail.tv_map.performClick();
        Intent mapIntent = shadowOf(detail).getNextStartedActivity();
        RouteDisplayActivity activity = Robolectric.buildActivity(RouteDisplayActivity.class, mapIntent).setup().get();
        assertEquals(6, activity.stationLatLngs.size());
        idleUntil(() -> activity.socketClient.isOpen());
        poll(5);
        idleUntil(() -> activity.busMarkers.size() == 2);
        LatLng first = activity.busMarkers.get(0).getPosition();
        // Polls up to three more rounds until the first marker moves; each round waits for a new
        // busCars list, since the screen replaces it on each answer.
        for (int i = 0; i < 3 && first.equals(activity.busMarkers.get(0).getPosition()); i++) {
            ArrayList<BusCar> previous = activity.busCars;
            poll(8);
            idleUntil(() -> activity.busCars != previous);
        }
        assertNotEquals(first, activity.busMarkers.get(0).getPosition());

        // a socket server that takes the connection but never answers: both screens still open at once
        ServerSocket silent = new ServerSocket(0);
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    silent.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 8000);
        String socketUrl = ApiConfig.socketUrl;
        ApiConfig.socketUrl = "ws://127.0.0.1:" + silent.getLocalPort() + "/";
        try {
            long start = System.nanoTime();
            Robolectric.buildActivity(BusLineDetailActivity.class, lineIntent(1, "1", "琵琶山路口")).setup();
            Robolectric.buildActivity(RouteDisplayActivity.class, mapIntent).setup();
            // Setting up both screens must finish before that close, so neither may block its main
            // thread waiting for the socket to open.
            assertTrue(System.nanoTime() - start < 8_000_000_000L);
        } finally {
            ApiConfig.socketUrl = socketUrl;
        }
    }

    @Test
    public void timetableListsTimesOrSaysThereAreNone() {
        TimetableActivity activity = Robolectric.buildActivity(TimetableActivity.class, lineIntent(1, "1", "琵琶山路口")).setup().get();
        idleUntil(() -> activity.lv_timetable.getAdapter() != null);
        assertEquals(9, activity.lv_timetable.getAdapter().getCount());
        assertEquals("06:00", activity.lv_timetable.getAdapter().getItem(0));
        TimetableActivity empty = Robolectric.buildActivity(TimetableActivity.class, lineIntent(4, "18", "共青团路口")).setup().get();
        idleUntil(() -> empty.tv_empty.getVisibility() == View.VISIBLE);
        assertEquals("该线路暂无时刻表", empty.tv_empty.getText().toString());
        assertEquals(View.GONE, empty.lv_timetable.getVisibility());
    }
}
