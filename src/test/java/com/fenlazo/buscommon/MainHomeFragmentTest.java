/*
 * Exercises the home fragment inside MainActivity against the test server. It covers the startup
 * banners, title and update prompt, and the banner timer stopping once the activity is destroyed.
 * It also covers the nearby-stop list built from a location fix and the location permission flow
 * behind the real-time bus entry. Each test builds its own activity. Re-running the application's
 * onCreate before starting makes the first-launch flag false.
 */
package com.fenlazo.buscommon;

import static com.fenlazo.buscommon.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.bus.adapter.BusStationAdapter;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.sys.SystemGlobalVar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class MainHomeFragmentTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    MainHomeFragment start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity.homeFragment;
    }

    @Test
    public void startShowsAppNameBannersAndOffersUpdate() {
        SystemGlobalVar.getInstance().onCreate(); // the app's second start: the update check runs
        MainHomeFragment fragment = start();
        // Waits for both the banner adapter and the update dialog, since the two arrive separately
        // on the main looper.
        idleUntil(() -> fragment.viewPager.getAdapter() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(ApiConfig.appName, fragment.tv_appname.getText().toString());
        assertEquals(2, fragment.viewPager.getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the positive button's handler has run and queued the download intent before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://bus.example/download/buscommon-1.1.0.apk", download.getDataString());

        // the home screen gone, its banners stop turning
        controller.pause().stop().destroy();
        // Records the page at destroy time; a timer still posting would advance it at least once
        // during the four-second idle.
        int shown = fragment.viewPager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the next banner was due after 3 s
        assertEquals(shown, fragment.viewPager.getCurrentItem());
    }

    @Test
    public void locationFixListsNearbyStopsTheirLinesAndOpensALine() {
        // Uses startHome so location is already granted when the fix arrives.
        activity = TestSupport.startHome().get();
        MainHomeFragment fragment = activity.homeFragment;
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(35.415);
        fix.setLongitude(116.587);
        // Error code zero marks the fix as a success; a nonzero code would not produce the stop
        // list waited on below.
        fix.setErrorCode(0);
        fragment.onLocationChanged(fix);
        idleUntil(() -> fragment.busStationAdapter != null);
        BusStationAdapter adapter = fragment.busStationAdapter;
        assertEquals(8, adapter.getGroupCount());
        // nearest first; up to 1000 m in whole metres, beyond in kilometres with one decimal
        String[] expected = {"太白楼 72米", "古槐路口 304米", "红星路口 436米", "运河城 914米", "共青团路口 1.1公里",
                "市政府 1.3公里", "琵琶山路口 1.6公里", "济宁火车站 2.1公里"};
        // Each row joins the stop name and its distance text. For example, 914 stays in metres,
        // while the fifth stop, past 1000 m, reads 1.1公里.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], adapter.getGroup(i).getStationName() + " " + adapter.getGroup(i).getDistanceStr());
        }
        // A stop's lines are not loaded with the stop list; the group starts with no children and
        // fills only after it is clicked.
        assertEquals(0, adapter.getChildrenCount(0));
        fragment.lv_busStation.performItemClick(null, 0, 0);
        idleUntil(() -> adapter.getChildrenCount(0) == 2);
        BusLine line = adapter.getChild(0, 1);
        // With group 0 expanded to two children, flat position 2 is its second child, the same
        // line read above at child index 1.
        fragment.lv_busStation.performItemClick(null, 2, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLineDetailActivity.class.getName(), detail.getComponent().getClassName());
        BusLine opened = (BusLine) detail.getSerializableExtra("busLine");
        assertEquals(line.getId(), opened.getId());
        assertEquals("太白楼", opened.getStation().getStationName());
    }

    /** Answers the system's location request that the tap on 实时公交 started, as the rider would. */
    void answerLocationRequest(MainHomeFragment fragment, int answer) {
        fragment.ivShishigongjiao.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Pins the request code the fragment sends with the location request.
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(perms);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer, answer}));
    }

    @Test
    public void onTimeBusNeedsLocationPermission() {
        SystemGlobalVar.getInstance().onCreate(); // not the first start: the home screen asks for no permission itself
        MainHomeFragment fragment = start();
        // the rider refuses: the home screen says where to grant it
        answerLocationRequest(fragment, PackageManager.PERMISSION_DENIED);
        // Exactly one toast: the refusal shows the settings hint once and nothing else.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("为了正常使用附近线路和附近站点功能，请进入系统设置中手动授予定位权限", ShadowToast.getTextOfLatestToast());
        // asked again, the rider allows: the home screen's location starts
        answerLocationRequest(fragment, PackageManager.PERMISSION_GRANTED);
        // Location starting is observed as the positioning library's service being started on the
        // application.
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        assertEquals("com.amap.api.location.APSService",
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // With permission now held, the same tap opens the real-time bus screen instead of asking
        // again.
        fragment.ivShishigongjiao.performClick();
        assertEquals(OnTimeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
