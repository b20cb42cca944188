package cn.evvinix.run.app.livingroom.view2;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LiveMessageBean;

import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * The live room screen as LivingRoomPresenterImpl drives it: the runner's header, stats, track,
 * chat and emotions, banner and enterprise logo.
 */
public interface LivingRoomView extends ViewActions {

    void showRecordMessage(long userId, String nickname, String avatarUrl);

    void showError(String error);

    void showShareInfo(String pace, String distance, String altitude, String duration);

    void showTitle(String enterpriseLogoUrl);

    void showToast(String bannerUrl, String linkUrl);

    void setLoading(boolean loading);

    void showMember(LiveMessageBean msg);

    void showMembers(List<LiveMessageBean> messages);

    void drawTrack(double[] bounds, List<PolylineOptions> polylines, List<KmMarker> kmMarkers, int step);

    void showRoomInfo(GeoWayPoint value);

    void dismissDialog();

    void refresh();
}
