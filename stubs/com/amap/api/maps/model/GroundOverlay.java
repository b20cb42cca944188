// Stand-in for the AMap SDK's GroundOverlay (map SDK not available): an image kept by the stand-in map.
package com.amap.api.maps.model;

import java.util.List;

public final class GroundOverlay extends Overlay {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;

    public GroundOverlay(GroundOverlayOptions options, List<? super GroundOverlay> owner, Runnable onChange) {
        super(owner, onChange);
        bounds = options.bounds;
        image = options.image;
        setZIndex(options.zIndex);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }
}
