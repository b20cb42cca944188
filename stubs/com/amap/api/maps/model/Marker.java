// Stand-in for the AMap SDK's Marker (map SDK not available): a marker kept by the stand-in map.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker extends Overlay {
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<? super Marker> owner, Runnable onChange) {
        super(owner, onChange);
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
