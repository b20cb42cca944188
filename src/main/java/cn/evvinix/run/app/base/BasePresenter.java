/*
 * Base presenter that keeps the view it drives and receives lifecycle calls forwarded by
 * BaseActivity through LifecycleListener. It adds toast helpers that use the application instance
 * as context, message handler registration through the application instance, and Rx schedulers
 * from SchedulerProvider. onResume2 and onPause2 track a paused flag, and onDestroy2 removes
 * MessageHandler and SocketStatusService entries filed under getClassName(), which subclasses
 * supply.
 */
package cn.evvinix.run.app.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.SchedulerProvider;

/**
 * @brief Controller 基类
 */
public abstract class BasePresenter<T extends ViewActions> implements LifecycleListener {

    /**
     * Set once by the constructor; also returned by getModel.
     */
    protected final T view;

    private boolean initialized;

    /**
     * True after onPause2 until the next onResume2.
     */
    private boolean paused;

    public BasePresenter(T view) {
        this.view = view;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        initialized = false;
    }

    /**
     * 显示Toast，使用id，对应TEXT
     *
     * @param id the resource id
     */
    public void showToast(int id) {
        Toast.makeText(MyApplication.getInstance(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示Toast，使用不唯一消息
     *
     * @param msg the msg
     */
    public void showToastMessage(String msg) {
        Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the shared operation-failed message from string resources.
     */
    public void showOperationFailToast() {
        Toast.makeText(MyApplication.getInstance(), R.string.toast_operation_fail_try_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * 注册Message Handler
     *
     * @param msg the msg
     */
    public void registerEvent(Message2 msg) {
        // Handler调度
        MyApplication app = MyApplication.getInstance();
        app.attachHandler(msg);
    }

    /**
     * 反注册Message Handler
     *
     * @param msg the msg
     */
    public void unregisterEvent(Message2 msg) {
        MyApplication app = MyApplication.getInstance();
        app.detachHandler(msg);
    }

    public rx.Scheduler getIoScheduler() {
        return SchedulerProvider.createPrimary();
    }

    public rx.Scheduler getUiScheduler() {
        return SchedulerProvider.createSecondary();
    }

    public rx.Scheduler getTertiaryScheduler() {
        return SchedulerProvider.createTertiary();
    }

    /**
     * Returns the same object as the view field.
     */
    protected T getModel() {
        return view;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onVisibilityChanged(boolean hidden) { }

    @Override
    public void onStart2() {}

    @Override
    public void onResume2() {
        this.paused = false;
    }

    @Override
    public void onPause2() {
        this.paused = true;
    }

    @Override
    public void onStop2() {}

    @Override
    public void onDestroy2() {
        initialized = true;
        String presenterClass = getClassName();
        // A null or empty class name skips the cleanup, since there is no key to remove by.
        if (!TextUtils.isEmpty(presenterClass)) {
            MessageHandler.getInstance().removeKey(presenterClass);
            SocketStatusService.removePendingListeners(presenterClass);
        }
    }
}
