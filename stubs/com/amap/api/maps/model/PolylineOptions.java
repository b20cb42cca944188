// Stand-in for the AMap SDK's PolylineOptions (map SDK not available): points and style of a line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    List<Integer> colorValues;
    float width = 10;
    int color = 0xff000000;
    boolean gradient, dotted;
    float zIndex;

    public PolylineOptions add(LatLng... added) {
        for (LatLng p : added) points.add(p);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> added) {
        for (LatLng p : added) points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions colorValues(List<Integer> colors) {
        this.colorValues = colors;
        return this;
    }

    public PolylineOptions useGradient(boolean gradient) {
        this.gradient = gradient;
        return this;
    }

    public PolylineOptions setDottedLine(boolean dotted) {
        this.dotted = dotted;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isDottedLine() {
        return dotted;
    }
}
