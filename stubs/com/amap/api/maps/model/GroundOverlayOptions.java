// Stand-in for the AMap SDK's GroundOverlayOptions (map SDK not available): an image laid over bounds.
package com.amap.api.maps.model;

public class GroundOverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;
    float zIndex;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
