/*
 * Presenter that fetches an activity summary and best results and pushes them to a
 * ContactListView. Each load method builds a request keyed by MyApplication.getSyncedAtUnused(),
 * attaches a static listener that reaches the presenter through WeakReferenceCallback, and hands
 * the request to unregisterEvent. The listeners forward responses with error code 0 to the view
 * through getModel(); null or failed responses are dropped without notice. The lifecycle hooks are
 * empty, and getClassName returns the id string given to the constructor.
 */
package cn.evvinix.run.app.contact.f;

import android.content.Context;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.contact.view.ContactListView;
import cn.evvinix.run.app.medal.ui.MedalActivity;
import cn.evvinix.run.message.ActivityBestRequest;
import cn.evvinix.run.message.ActivityBestResponse;
import cn.evvinix.run.message.ActivitySummeryRequest;
import cn.evvinix.run.message.ActivitySummeryResponse;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.WeakReferenceCallback;

public class ProfilePresenter extends BasePresenter<ContactListView> implements ProfileView {
    /**
     * The constructor id is passed to each listener as its container object and is returned by
     * getClassName.
     */
    private String userId;

    public ProfilePresenter(ContactListView contactListView, String id) {
        super(contactListView);
        this.userId = id;
    }

    /**
     * The numeric parameter goes into the request, while the listener gets the string field of the
     * same name as its container.
     */
    private void requestActivitySummary(long userId) {
        ActivitySummeryRequest req = new ActivitySummeryRequest(userId);
        req.setListener(new ActivitySummaryListener(this,this.userId));
        unregisterEvent(req);
    }

    private void requestActivityBest(long userId) {
        ActivityBestRequest req = new ActivityBestRequest(userId);
        req.setListener(new ActivityBestListener(this,this.userId));
        unregisterEvent(req);
    }

    /**
     * Static nested, so it holds no implicit reference to the presenter. WeakReferenceCallback
     * supplies the presenter to each callback, and each callback still checks it for null.
     */
    private static class ActivitySummaryListener extends WeakReferenceCallback<ProfilePresenter, ActivitySummeryResponse> {
        public ActivitySummaryListener(ProfilePresenter presenter,Object container) {
            super(presenter,container);
        }

        @Override
        public void onReferentReady(ProfilePresenter presenter) {
            LogUtil2.debug("MyProfilePresenterImpl","ActivitySummaryReqListener.handleError");
            if(null != presenter){
                presenter.getModel().getClassName();
            }
        }

        @Override
        public void onReferentData(ProfilePresenter presenter,ActivitySummeryResponse result) {
            // Only error code 0 reaches the view; any other reply is ignored and nothing is shown.
            if (null != result && result.getErrCode() == 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MyProfilePresenterImpl", "[ActivitySummeryResponse] = " + result.toString());
                }
                if(null != presenter){
                    presenter.getModel().showContactInfo(result.getSummery());

                }
            }
        }
    }

    private static class ActivityBestListener extends WeakReferenceCallback<ProfilePresenter, ActivityBestResponse> {
        public ActivityBestListener(ProfilePresenter presenter,Object container) {
            super(presenter,container);
        }

        @Override
        public void onReferentReady(ProfilePresenter presenter) {
            LogUtil2.debug("MyProfilePresenterImpl","ActivityBestReqListener.handleError");
            if(null != presenter){
                // In this path the best-results listener hides the view's loading state.
                presenter.getModel().hideLoading();
            }
        }

        @Override
        public void onReferentData(ProfilePresenter presenter,ActivityBestResponse result) {
            if (null != result && result.getErrCode() == 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MyProfilePresenterImpl", "[ActivityBestResponse] = " + result.toJson());
                }
                if(null != presenter){
                    presenter.getModel().showContacts(result.getBestResult());
                }
            }
        }
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onDestroy2() {

    }

    @Override
    public void openMedals(Context context) {
        // Always passes 0L as the second argument, whatever id this presenter holds.
        MedalActivity.start(context,0L);
    }

    @Override
    public String getClassName() {
        return userId;
    }


    @Override
    public void loadActivityBest() {
        // Both load methods take their key from MyApplication.getSyncedAtUnused(), not from the
        // constructor id.
        requestActivityBest(MyApplication.getSyncedAtUnused());

    }

    @Override
    public void loadActivitySummary() {
        requestActivitySummary(MyApplication.getSyncedAtUnused());
    }

}
