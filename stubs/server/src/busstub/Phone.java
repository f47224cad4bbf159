/*
 * Phone stand-in: under Robolectric it starts the backend replacement, launches MainActivity, hands the home screen a
 * location fix (settings phone.lat and phone.lon, default a point among the data's stops), lets the answers arrive
 * and prints what the home screen shows. Run: mvn -B test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
package busstub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.fenlazo.buscommon.MainActivity;
import com.fenlazo.buscommon.MainHomeFragment;
import com.fenlazo.buscommon.R;
import com.fenlazo.javabean.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        BackendServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainHomeFragment home = (MainHomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(Double.parseDouble(System.getProperty("phone.lat", "35.4150")));
        fix.setLongitude(Double.parseDouble(System.getProperty("phone.lon", "116.5870")));
        fix.setErrorCode(0);
        home.onLocationChanged(fix);
        ExpandableListView stops = activity.findViewById(R.id.lv_bus_station);
        ViewPager banners = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < 250 && (stops.getExpandableListAdapter() == null || banners.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("==== home screen ====");
        System.out.println("app: " + ((TextView) activity.findViewById(R.id.tv_appname)).getText());
        System.out.println("banners: " + (banners.getAdapter() == null ? 0 : banners.getAdapter().getCount()));
        ExpandableListAdapter adapter = stops.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            Station station = (Station) adapter.getGroup(i);
            System.out.println("stop: " + station.getStationName() + "  " + station.getDistanceStr());
        }
    }
}
