package cn.evvinix.run.app.base;

import android.os.Bundle;

/**
 * @brief Presenter模块生命周期监听
 */
public interface LifecycleListener {

    /**
     * 创建时执行的方法, 此方法会在Activity的onCreate调用
     *
     * @param savedInstanceState
     */
    void onCreate2(Bundle savedInstanceState);

    /**
     * Fragment停泊时, 该方法会被调用.  这不是一个被Activity回调的方法
     *
     * @param hidden 是否停泊
     */
    void onVisibilityChanged(boolean hidden);

    /**
     * Visible
     */
    void onStart2();

    /**
     * Foreground
     */
    void onResume2();

    /**
     * Background
     */
    void onPause2();

    /**
     * invisible
     */
    void onStop2();

    /**
     * 销毁, 此方法会被Activity onDestory调用
     */
    void onDestroy2();

    /**
     * 获取类名字
     */
    String getClassName();
}
