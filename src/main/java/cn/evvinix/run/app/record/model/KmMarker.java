package cn.evvinix.run.app.record.model;

import com.amap.api.maps.model.MarkerOptions;

/**
 * 公里标记: the map marker of a track point (start, km split or end) before it is added to a map.
 * index is the marker drawable, value the marker type (0 start, 2 end, others common) and text
 * the label drawn on a common marker.
 */
public class KmMarker {

    public MarkerOptions options;
    public int index;
    public int value;
    public String text;

    public KmMarker(MarkerOptions options, int markerRes, String flag, int markerType) {
        this.options = options;
        this.index = markerRes;
        this.text = flag;
        this.value = markerType;
    }
}
