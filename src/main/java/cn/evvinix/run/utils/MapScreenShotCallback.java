package cn.evvinix.run.utils;

import com.amap.api.maps.AMap;

/**
 * Receives the bitmap of a map screenshot (AMap.getMapScreenShot); subclasses say what to do
 * with it.
 */
public abstract class MapScreenShotCallback implements AMap.OnMapScreenShotListener {
    @Override
    public abstract void onMapScreenShot(android.graphics.Bitmap bitmap);
}
