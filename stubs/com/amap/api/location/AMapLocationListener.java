// Stand-in for the AMap location SDK's AMapLocationListener (location SDK not available).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
