package cn.evvinix.run.app.base;

/**
 * @brief Presenter交互动作
 */
public interface ViewActions {

    /**
     * 刷新数据
     */
    void refreshData();

    /**
     * 再来一次操作
     */
    void onRetry();
}
