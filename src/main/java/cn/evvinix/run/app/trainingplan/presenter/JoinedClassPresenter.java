/*
 * Loads the joined training classes and handles a per-class request whose success drops that class
 * from the list, reporting each outcome to the view. hideProgress starts the list request, and
 * showToast with a train id starts the per-class request. Each passes a static callback that holds
 * the presenter weakly, so an answer that outlives the presenter is ignored. A successful load is
 * cached in classes, and a successful per-class request removes the matching entry from that cache
 * before it is shown again. Each answer that finds the presenter calls refreshData first, and
 * failures show the operation-failed toast.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import cn.evvinix.run.R;
import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.view.JoinedClassView;
import cn.evvinix.run.message.DelTrainProgramResponse;
import cn.evvinix.run.message.JoinTrainProgramListResponse;
import cn.evvinix.run.message.TrainProgramResultBean;
import cn.evvinix.run.net.TimeoutListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class JoinedClassPresenter extends BasePresenter<JoinedClassView> implements ToastView {
    private String requestTag;
    /**
     * Null until a load succeeds; the same list object goes to showClasses and is later edited in
     * place by DeleteClassCallback.
     */
    private List<TrainProgramResultBean> classes;

    public JoinedClassPresenter(JoinedClassView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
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
    public void onCreate2(Bundle savedInstanceState) {

    }

    @Override
    public String getClassName() {
        return requestTag;
    }

    @Override
    public void hideProgress() {
        // onRetry is called before the request goes out; LoadClassesCallback handles the answer.
        view.onRetry();
        RunApi.getRunList(new LoadClassesCallback(this));
    }

    @Override
    public void showToast(String trainId) {
        view.onRetry();
        // The argument is used as a train id; DeleteClassCallback keeps it so it can find which
        // cached entry to drop.
        RunApi.getSignInRecord(trainId, new DeleteClassCallback(this, trainId));
    }


    /**
     * Weak reference: if the presenter is collected before the answer arrives, the result is
     * dropped without touching any view.
     */
    private static class DeleteClassCallback extends TimeoutListener<DelTrainProgramResponse> {

        private final String trainId;
        private final WeakReference<JoinedClassPresenter> ref;

        public DeleteClassCallback(JoinedClassPresenter joinedClassPresenter, String trainId) {
            super(joinedClassPresenter.requestTag);
            this.trainId = trainId;
            ref = new WeakReference<JoinedClassPresenter>(joinedClassPresenter);
        }

        @Override
        public void onTimeout() {
            JoinedClassPresenter joinedClassPresenter = ref.get();
            if (joinedClassPresenter != null) {
                joinedClassPresenter.view.refreshData();
                // This showToast takes a string resource id, not the train-id overload above.
                joinedClassPresenter.showToast(R.string.toast_operation_fail_try_again);
            }
        }

        @Override
        public void onResponse(DelTrainProgramResponse response) {
            JoinedClassPresenter joinedClassPresenter = ref.get();
            if (joinedClassPresenter != null) {
                joinedClassPresenter.view.refreshData();
                // An error code of 0 means success; any other code leaves the cache as it is and
                // shows the failure toast.
                if (response.getErrCode() == 0) {
                    List<TrainProgramResultBean> classes = joinedClassPresenter.classes;
                    if (classes != null) {
                        // Removes only the first entry whose trainId equals the kept id, and
                        // TextUtils.equals also counts two nulls as equal. For ids [a, b, c] and
                        // id b, the list becomes [a, c].
                        for (int i = 0; i < classes.size(); i++) {
                            if (TextUtils.equals(trainId, classes.get(i).trainId)) {
                                classes.remove(i);
                                break;
                            }
                        }
                    }
                    // With no cached list, showClasses receives null.
                    joinedClassPresenter.view.showClasses(classes);
                } else {
                    joinedClassPresenter.showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }


    private static class LoadClassesCallback extends TimeoutListener<JoinTrainProgramListResponse> {
        private WeakReference<JoinedClassPresenter> ref;

        public LoadClassesCallback(JoinedClassPresenter joinedClassPresenter) {
            super(joinedClassPresenter.requestTag);
            ref = new WeakReference<JoinedClassPresenter>(joinedClassPresenter);
        }

        @Override
        public void onTimeout() {
            JoinedClassPresenter joinedClassPresenter = ref.get();
            if (joinedClassPresenter != null) {
                joinedClassPresenter.view.refreshData();
                // A timeout clears the shown list by passing null but leaves the cache untouched.
                joinedClassPresenter.view.showClasses(null);
                joinedClassPresenter.showToast(R.string.toast_operation_fail_try_again);
            }
        }

        @Override
        public void onResponse(JoinTrainProgramListResponse response) {
            JoinedClassPresenter joinedClassPresenter = ref.get();
            if (joinedClassPresenter != null) {
                joinedClassPresenter.view.refreshData();

                if (response.getErrCode() == 0) {
                    List<TrainProgramResultBean> trainResult = response.getTrainResult();
                    // The cache is replaced even when the response carries a null list.
                    joinedClassPresenter.classes = trainResult;
                    joinedClassPresenter.view.showClasses(trainResult);
                } else {
                    joinedClassPresenter.view.showClasses(null);
                    joinedClassPresenter.showToast(R.string.toast_operation_fail_try_again);
                }
            }
        }
    }
}
