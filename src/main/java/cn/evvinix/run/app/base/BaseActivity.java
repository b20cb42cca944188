/*
 * Abstract base screen that builds itself in a fixed order in onCreate: layout, full-screen setup,
 * title bar lookup, then the subclass hooks initTitleBar, initViews and initData. Each lifecycle
 * callback is passed on to the presenter returned by getPresenter, and this is skipped while it
 * returns null, as the base version does. onDestroy dismisses the progress dialog, then removes
 * message handler and socket listener entries and cancels loading filed under the activity's
 * simple class name. registerEvent and unregisterEvent attach and detach message handlers on the
 * application instance.
 */
package cn.evvinix.run.app.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.customviews.TitleBar;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.FullScreenHelper;
import cn.evvinix.run.utils.LoadingProxy;

import java.util.List;

 public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Set to this in onCreate and cleared in onDestroy; it stays null when the splash screen
     * finishes early.
     */
    protected BaseActivity currentActivity;
    protected TitleBar titleBar;
    /**
     * True between onResume and onPause; read through isActivityResumed.
     */
    private boolean resumed;

    protected abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initTitleBar();

    protected abstract void initData();

    public void showToast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void openActivity(Class<?> clz) {
        Intent intent = new Intent(this, clz);
        startActivity(intent);
    }

    public void registerEvent(Message2 msg) {
        MyApplication app = MyApplication.getInstance();
        app.attachHandler(msg);
    }

    public void unregisterEvent(Message2 msg) {
        MyApplication app = MyApplication.getInstance();
        app.detachHandler(msg);
    }

    /** Sends a request that needs the login (same path as unregisterEvent). */
    public void sendRequest(Message2 msg) {
        unregisterEvent(msg);
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * True only if some visible, attached BaseFragment reports isBlocking; null, detached, hidden
     * and non-BaseFragment entries are skipped.
     */
    protected boolean hasBlockingFragment() {
        boolean hasBlocking = false;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < FormatUtils.sizeOrZero(fragments); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null || fragment.isDetached()) {
                continue;
            }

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
     * Returning null means nothing receives lifecycle calls; it is called again at every callback,
     * so an override should keep returning the same presenter.
     */
    protected LifecycleListener getPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A splash screen started with FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes at once and returns
        // before the layout and init hooks run.
        if (this instanceof SplashActivity) {
            Intent intent = getIntent();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        }

        currentActivity = this;
        setContentView(getLayoutId());
        FullScreenHelper.apply(this);

        // Looked up before initTitleBar runs, so subclasses that use titleBar need a view with id
        // title_bar in their layout.
        titleBar = (TitleBar) findViewById(R.id.title_bar);

        initTitleBar();
        initViews(savedInstanceState);
        initData();

        if (getPresenter() != null) {
            getPresenter().onCreate2(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DialogUtil.dismissProgress();
        currentActivity = null;

        // The key is the runtime class's simple name, so entries filed by any instance of the same
        // subclass are removed.
        String key = BaseActivity.this.getClass().getSimpleName();
        MessageHandler.getInstance().removeKey(key);
        SocketStatusService.removePendingListeners(key);

        LoadingProxy.cancelLoadingFor(key);

        if (getPresenter() != null) {
            getPresenter().onDestroy2();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (getPresenter() != null) {
            getPresenter().onPause2();
        }
        // Analytics pause is reported after the presenter's onPause2, and resume after onResume2.
        AnalyticsReporter.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (getPresenter() != null) {
            getPresenter().onResume2();
        }
        AnalyticsReporter.onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getPresenter() != null) {
            getPresenter().onStart2();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getPresenter() != null) {
            getPresenter().onStop2();
        }
    }
}
