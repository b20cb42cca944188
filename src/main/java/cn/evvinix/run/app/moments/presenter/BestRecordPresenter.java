/*
 * Requests a user's best activity records and pushes them to a MomentRecommendView.
 * loadBestRecords builds the request, attaches a timeout-aware listener keyed by the presenter's
 * user id, calls view.onRetry, then passes the request to unregisterEvent.
 */
package cn.evvinix.run.app.moments.presenter;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.moments.view.MomentRecommendView;
import cn.evvinix.run.message.ActivityBestRequest;
import cn.evvinix.run.message.ActivityBestResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class BestRecordPresenter extends BasePresenter<MomentRecommendView> {

	private final String userId;
	
	public BestRecordPresenter(MomentRecommendView momentRecommendView, String currentUserId) {
		super(momentRecommendView);
		this.userId = currentUserId;
	}

	/**
	 * uId picks whose records are fetched, while the listener is keyed by the current user id
	 * given to the constructor.
	 */
	public void loadBestRecords(long uId) {
        LogUtil2.debug("BestRecordPresenterImpl", "getBestRecords() called with: uId = [" + uId + "]");
        ActivityBestRequest req = new ActivityBestRequest(uId);
        req.setListener(new TimeoutListener<ActivityBestResponse>(userId) {

            @Override
            public void onTimeout() {
                // Both callbacks call refreshData first; only a timeout shows the failure toast,
                // while a response with a nonzero error code refreshes without showing a list.
                view.refreshData();
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(ActivityBestResponse response) {
            	view.refreshData();
                LogUtil2.debug("BestRecordPresenterImpl", "handleMessage: " + response.toJson());
                if (response.getErrCode() == 0) {
                	view.showRecommendList(response.getBestResult());
                }
            }
        });
        view.onRetry();
        this.unregisterEvent(req);
    }

	@Override
	public String getClassName() {
		// Returns the current user id, the same value given to the listener.
		return userId;
	}
}
