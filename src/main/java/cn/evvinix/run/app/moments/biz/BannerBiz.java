/*
 * Keeps the banner list in a static cache that requestBanners fills from a BannerRequest response
 * and getBanners reads.
 */
package cn.evvinix.run.app.moments.biz;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.BannerRequest;
import cn.evvinix.run.message.BannerResponse;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import java.util.List;

public class BannerBiz {

    /**
     * Shared by all callers; it stays null until the first response with error code 0.
     */
    private static List<TimeLineAdsBean> banners;

    public static void requestBanners() {
        LogUtil2.debug("BannerBiz", "requestBanner: ");
        BannerRequest request = new BannerRequest(0L);
        // The listener is attached before the request is passed to detachHandler, so it is in
        // place when the response arrives.
        request.setListener2(new TimeoutListener<BannerResponse>("BannerBiz") {
            @Override
            public void onTimeout() {
                LogUtil2.debug("BannerBiz", "handleError");
            }

            @Override
            public void onResponse(BannerResponse response) {
                LogUtil2.debug("BannerBiz", "handleMessage: " + response.toJson());
                // A timeout or a non-zero error code leaves the previous list untouched.
                if (response.getErrCode() == 0) {
                    banners = response.getBannerList();
                }
            }
        });
        MyApplication.getInstance().detachHandler(request);
    }

    /**
     * May return null, or a list from an earlier request.
     */
    public static List<TimeLineAdsBean> getBanners() {
        return banners;
    }
}
