// Stand-in for the AMap location SDK's CoordinateConverter (location SDK not available): only the
// check whether a point lies in the area the map data covers (mainland China's bounding box).
package com.amap.api.location;

import android.content.Context;

public class CoordinateConverter {
    public CoordinateConverter(Context context) {
    }

    public static boolean isAMapDataAvailable(double latitude, double longitude) {
        return latitude >= 3.86 && latitude <= 53.55 && longitude >= 73.66 && longitude <= 135.05;
    }
}
