// Stand-in for the AMap SDK's CameraUpdate (map SDK not available): a camera move the stand-in map
// works out against its own size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
