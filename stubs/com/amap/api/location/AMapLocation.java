// Stand-in for the AMap location SDK's AMapLocation (location SDK not available): an Android Location
// as it came from the platform's LocationManager.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
