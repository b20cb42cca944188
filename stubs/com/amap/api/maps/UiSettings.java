// Stand-in for the AMap SDK's UiSettings (map SDK not available): the map's switches, kept only.
package com.amap.api.maps;

public class UiSettings {
    boolean gestures = true, compass, zoomControls = true, scaleControls, myLocationButton;
    boolean scrollGestures = true, zoomGestures = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = scrollGestures = zoomGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
