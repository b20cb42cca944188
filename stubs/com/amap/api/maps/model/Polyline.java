// Stand-in for the AMap SDK's Polyline (map SDK not available): a line kept by the stand-in map.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    private final List<LatLng> points;
    private final boolean dotted;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options, List<? super Polyline> owner, Runnable onChange) {
        super(owner, onChange);
        points = new ArrayList<>(options.points);
        dotted = options.dotted;
        width = options.width;
        color = options.colorValues != null && !options.colorValues.isEmpty() ? options.colorValues.get(0) : options.color;
        setZIndex(options.zIndex);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isDottedLine() {
        return dotted;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
