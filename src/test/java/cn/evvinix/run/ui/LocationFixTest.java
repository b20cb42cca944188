package cn.evvinix.run.ui;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.evvinix.run.app.run.biz.LocationFix;
import cn.evvinix.run.utils.GPSUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GPSUtil's native reach model (librunagain, found through java.library.path) decides, after the
 * first ten points, whether a fix is a plausible move or a jump.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFixTest {

    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void acceptsPlausibleFixAndRejectsImpossibleJump() {
        // From standstill: 10/3 m/s^2 up to 10 m/s (3 s), then 10 m/s.
        assertEquals(15f + 10f * 2, GPSUtil.maxDistFromZero(5f), 1e-4f);

        LocationFix fix = LocationFix.getInstance();
        for (int i = 0; i < 10; i++) {
            assertTrue(fix.isLocPointValid2(fix(), 3f, 1f, 3f));
        }
        // Running at 3 m/s: 4 m in one second is within reach, 50 m is not.
        assertTrue(fix.isLocPointValid2(fix(), 3f, 1f, 4f));
        assertFalse(fix.isLocPointValid2(fix(), 3f, 1f, 50f));
    }
}
