// Stand-in for the AMap SDK's Polygon (map SDK not available): a shape kept by the stand-in map.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Overlay {
    private final List<LatLng> points;
    private final int fillColor;

    public Polygon(PolygonOptions options, List<? super Polygon> owner, Runnable onChange) {
        super(owner, onChange);
        points = new ArrayList<>(options.points);
        fillColor = options.fillColor;
        setZIndex(options.zIndex);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }
}
