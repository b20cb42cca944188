package cn.evvinix.run.outside;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.run.ui.RunningMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The running map asks for location once the map has loaded; a GPS fix from the platform's
 * LocationManager reaches its AMapLocationListener and moves the position dot.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFixTest {

    @Test
    public void gpsFixReachesTheRunningMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RunningMapFragment fragment = new RunningMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        StandIn.settle(300);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        StandIn.settle(100);

        AMap map = ((TextureMapView) fragment.getView()).getMap();
        assertNotNull(map.getMyLocation());
        assertEquals(31.2304, map.getMyLocation().getLatitude(), 1e-9);
        assertEquals(121.4737, map.getMyLocation().getLongitude(), 1e-9);
    }
}
