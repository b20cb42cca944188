/*
 * Event that carries one map coordinate as an AMap LatLng.
 */
package cn.evvinix.run.app.run.event;

import com.amap.api.maps.model.LatLng;

public class MapPointEvent {

    public LatLng latLng;

    public MapPointEvent(LatLng latLng) {
        this.latLng = latLng;
    }
}
