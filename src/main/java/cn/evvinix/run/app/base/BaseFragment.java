package cn.evvinix.run.app.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.customviews.TitleBar;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;

import java.util.List;

/**
 * onCreateView finds titleBar, then calls initTitleBar and initViews. initData runs later in
 * onActivityCreated, after the unread dot refresh and before the presenter's onCreate2.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {


    protected Activity hostActivity;
    protected TitleBar titleBar;

    /**
     * @return layout resource id for this component
     */
    protected abstract int getLayoutId();

    /**
     * init views
     *
     * @param view              fragment's root view
     * @param savedInstanceState
     */
    protected abstract void initViews(View view, Bundle savedInstanceState);

    protected void initTitleBar() {
    }

    protected void initData() {
    }

    /** Runs on every onStart: title bar set-up. */
    protected void onStart2() {
    }

    /** Runs on every onResume: data load. */
    protected void onResume2() {
    }

    /** Runs when the unread dot is shown. */
    protected void onPause2() {
    }

    /** Runs when the unread dot is hidden. */
    protected void onStop2() {
    }

    /**
     * These helpers do nothing while detached and cast the host to BaseActivity. Any other host
     * throws ClassCastException.
     */
    public void showToastMessage(String msg) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showToastMessage(msg);
        }
    }


    public void showToast(int msg) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showToast(msg);
        }
    }

    public void unregisterEvent(Message2 msg) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).unregisterEvent(msg);
        }
    }

    public void sendRequest(Message2 msg) {
        unregisterEvent(msg);
    }

    /**
     * Runs the dot hook (onPause2 shows, onStop2 hides) only when the layout has a title bar.
     */
    public void showNewMsgDot() {
        if (titleBar != null) {
            LogUtil2.debug("BaseFragment", "showNewMsgDot");
            onPause2();
        }
    }
    public void hideNewMsgDot() {
        if (titleBar != null) {
            LogUtil2.debug("BaseFragment", "hideNewMsgDot");
            onStop2();
        }
    }

    /**
     * Recursively true if any visible child BaseFragment is blocking.
     */
    private boolean onRecordStart() {
        boolean hasBlocking = false;
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (int i = 0; i < FormatUtils.sizeOrZero(fragments); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment.isVisible()) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment babsFragment = (BaseFragment) fragment;
                    hasBlocking = hasBlocking || babsFragment.isBlocking();
                }
            }
        }
        return hasBlocking;
    }

    /**
     * Package-private and read by BaseActivity.hasBlockingFragment. True when a visible child
     * blocks or the subclass override does.
     */
    boolean isBlocking() {
        return onRecordStart() || isBlockingOverride();
    }

    /**
     * 是否有子组件被阻止, 默认没有
     */
    protected boolean isBlockingOverride() {
        return false;
    }

    protected LifecycleListener getPresenter() {
        return null;
    }

    public void refreshNewMsgDot(){
        if(MyApplication.hasUnreadItems()){
            showNewMsgDot();
        }else{
            hideNewMsgDot();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil2.debug("BaseFragment", "onActivityCreated");
        refreshNewMsgDot();
        initData();

        if (getPresenter() != null) {
            getPresenter().onCreate2(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept as the last host; onDetach does not clear it.
        hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        initTitleBar();
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keyed by the runtime class's simple name, so every instance of the same fragment class
        // shares this key.
        String key = BaseFragment.this.getClass().getSimpleName();
        MessageHandler.getInstance().removeKey(key);
        SocketStatusService.removePendingListeners(key);

        LoadingProxy.cancelLoadingFor(key);

        if (getPresenter() != null) {
            getPresenter().onDestroy2();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * hidden is true when the fragment becomes hidden and is passed to the presenter unchanged.
     * The dot is refreshed only inside MainActivity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil2.debug("BaseFragment", "onHiddenChanged");
        super.onHiddenChanged(hidden);
        if (getPresenter() != null) {
            getPresenter().onVisibilityChanged(hidden);
        }
        if(getActivity() instanceof MainActivity){
            refreshNewMsgDot();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getPresenter() != null) {
            getPresenter().onPause2();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResume2();
        if (getPresenter() != null) {
            getPresenter().onResume2();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onStart2();
        if (getPresenter() != null) {
            getPresenter().onStart2();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getPresenter() != null) {
            getPresenter().onStop2();
        }
    }
}
