package cn.evvinix.run.app.base;

import cn.evvinix.run.MyApplication;

/**
 * @brief App公共参数
 */
 public class AppConfig {
    /**
     * Read once at class load: the post (screenWidth) and comment (screenHeight) length limits. Without settings both fall back to 140, and later settings
     * changes are not picked up.
     */
    public static int screenWidth = (null == MyApplication.getSettings() ? 140 : (int) MyApplication.getSettings().getTimelinePostLimit());  // 动态字数上限
    public static int screenHeight = (null == MyApplication.getSettings() ? 140 : (int) MyApplication.getSettings().getTimelineCommentLimit());  // 评论字数上限

    public static String serverUrl = "http://www.service.example";
    public static String downloadUrl = "http://dist.service.example";
    public static byte protocolVersion = 1;
    public static short buildType = 1;

    public static float densityScale = 2f;

    public static float maxDistance = 230.0f;
}
