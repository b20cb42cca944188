// Stand-in for the AMap SDK's MyLocationStyle (map SDK not available): how the own position is shown.
package com.amap.api.maps.model;

public class MyLocationStyle {
    int type;
    int radiusFillColor, strokeColor;
    BitmapDescriptor icon;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }
}
