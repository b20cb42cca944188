// Stand-in for the AMap SDK's CameraUpdateFactory (map SDK not available): camera moves to a
// position, a zoom, or the zoom that fits some bounds into the view (Web Mercator, 256 px tiles).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return fit(bounds, -1, -1, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return fit(bounds, width, height, padding);
    }

    private static CameraUpdate fit(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int w, int h) {
                int fw = (width > 0 ? width : w) - 2 * padding;
                int fh = (height > 0 ? height : h) - 2 * padding;
                double dx = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
                double dy = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
                double zoom = Projection.MAX_ZOOM;
                if (dx > 0 || dy > 0) {
                    double scale = Math.min(fw > 0 ? fw / (dx * 256) : 1, fh > 0 ? fh / (dy * 256) : 1);
                    zoom = Math.min(Projection.MAX_ZOOM, Math.log(scale) / Math.log(2));
                }
                LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(center, (float) zoom, 0, 0);
            }
        };
    }
}
