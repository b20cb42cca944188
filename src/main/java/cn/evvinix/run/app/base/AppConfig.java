package cn.evvinix.run.app.base;

import cn.evvinix.run.MyApplication;

/**
 * @brief App公共参数
 */
 public class AppConfig {
    /**
     * Read once at class load. Without settings both sizes fall back to 140, and later settings
     * changes are not picked up.
     */
    public static int screenWidth = (null == MyApplication.getSettings() ? 140 : (int) MyApplication.getSettings().getScreenWidth());  // 屏幕宽度
    public static int screenHeight = (null == MyApplication.getSettings() ? 140 : (int) MyApplication.getSettings().getScreenHeight());  // 屏幕高度

    public static String serverUrl = "http://www.service.example";
    public static String downloadUrl = "http://dist.service.example";
    public static byte protocolVersion = 1;
    public static short buildType = 1;

    public static float densityScale = 2f;

    public static float maxDistance = 230.0f;
}
