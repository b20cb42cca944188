/*
 * What a run map screen must do: show a tip or a share dialog with title, content and URL, draw a
 * route from polylines and kilometre markers with a display type, or clear it.
 */
package cn.evvinix.run.app.run.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.model.KmMarker;

import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

public interface RunMapView extends ViewActions {

    void showTip(String tip);
    void showShareDialog(String shareTitle, String shareContent, String shareUrl);
    void drawRoute(double[] initLocation, List<PolylineOptions> routeList, List<KmMarker> markerList, int showType);
    void clearRoute();
}
