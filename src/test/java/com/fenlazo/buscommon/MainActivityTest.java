package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.fenlazo.buscommon.usercenter.UserCenterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeAndSwitchesTabsAndBack() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = activity.getSupportFragmentManager().getFragments().get(0);
        Fragment user = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(home instanceof MainHomeFragment && user instanceof UserCenterFragment);
        assertTrue(home.isVisible() && user.isHidden());

        activity.findViewById(R.id.tab_user).performClick();
        TestSupport.idleUntil(() -> user.isVisible());
        assertTrue(home.isHidden());

        activity.findViewById(R.id.tab_home).performClick();
        TestSupport.idleUntil(() -> home.isVisible());
        assertFalse(user.isVisible());
    }

    @Test
    public void recreatedKeepsItsTwoTabsAndTheShownOne() throws Exception {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_user).performClick();
        MainActivity activity = controller.recreate().get();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.fl_main).count());
        assertTrue(activity.userCenterFragment.isVisible() && activity.findViewById(R.id.tab_user).isSelected());
        activity.findViewById(R.id.tab_home).performClick();
        TestSupport.idleUntil(() -> activity.homeFragment.isVisible());
        assertTrue(activity.userCenterFragment.isHidden());
    }
}
