// Stand-in for the AMap SDK's Projection (map SDK not available): Web Mercator between LatLng and
// the stand-in map view's pixels, from its current camera.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class Projection {
    static final double MAX_ZOOM = 19;
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng p) {
        double x = (worldX(p.longitude) - worldX(camera.target.longitude)) * scale() + width / 2.0;
        double y = (worldY(p.latitude) - worldY(camera.target.latitude)) * scale() + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (point.x - width / 2.0) / scale() + worldX(camera.target.longitude);
        double wy = (point.y - height / 2.0) / scale() + worldY(camera.target.latitude);
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    public LatLngBounds getMapBounds(LatLng center, float zoom) {
        Projection p = new Projection(new CameraPosition(center, zoom, 0, 0), width, height);
        return new LatLngBounds.Builder().include(p.fromScreenLocation(new Point(0, height)))
                .include(p.fromScreenLocation(new Point(width, 0))).build();
    }
}
