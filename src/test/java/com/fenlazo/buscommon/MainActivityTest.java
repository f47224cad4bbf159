/*
 * Checks MainActivity's two tabs. The home fragment and the user-center fragment are both added at
 * start with only home visible, and the tab views swap which one is hidden. The activity is then
 * recreated while on the user tab. The fragments restored from saved state must be reused, so
 * exactly two sit in the main container, the user tab stays selected and shown, and switching
 * still works.
 */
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Relies on the fragments being added in this order, home first.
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

        // recreated on the user tab: the restored tabs are kept, not doubled, and the tabs switch them
        activity.findViewById(R.id.tab_user).performClick();
        MainActivity recreated = controller.recreate().get();
        // Counting only fragments in fl_main catches a recreate that adds fresh tabs beside the
        // restored ones, which would give four.
        assertEquals(2, recreated.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.fl_main).count());
        assertTrue(recreated.userCenterFragment.isVisible() && recreated.findViewById(R.id.tab_user).isSelected());
        recreated.findViewById(R.id.tab_home).performClick();
        TestSupport.idleUntil(() -> recreated.homeFragment.isVisible() && recreated.userCenterFragment.isHidden());
    }
}
