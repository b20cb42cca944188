/*
 * Sends usage events through the app's own log-report requests and forwards activity lifecycle and
 * crash data to the MobclickAgent library. Most report methods fix a short op code, turn their
 * arguments into strings and go through one of two private senders. sendEventWithLoginCheck picks
 * a logged-in or a not-logged-in request at send time, while sendSelfEvent always uses the
 * logged-in request type. Both do nothing when MyApplication.getInstance() returns null. A static
 * scene value, set and cleared by setScene and resetScene, is read by reportFriendAddScene.
 */
package cn.evvinix.run.platform;

import android.app.Activity;
import android.content.Context;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.GeneralLoginInfo;
import cn.evvinix.run.message.LoginLogReportRequest;
import cn.evvinix.run.message.NotLoginLogReportRequest;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {
    /**
     * -1 means no scene is set, and reportFriendAddScene sends nothing while it holds -1.
     */
    private static short scene = -1; // 当有多个产生Friend关系的场景时，使用

    /**
     * A logged-in user gets a LoginLogReportRequest passed to detachHandler. Anyone else gets a
     * NotLoginLogReportRequest carrying freshly built device info, passed to attachHandler
     * instead.
     */
    private static void sendEventWithLoginCheck(short op, String... messages) {
        LogUtil2.debug("Analytics", "onSelfEventCheckLoginState op = " + op);
        if (MyApplication.getInstance() != null) {
            if (MyApplication.getInstance().isLoggedIn()) {
                LoginLogReportRequest message = new LoginLogReportRequest(op, messages);
                MyApplication.getInstance().detachHandler(message);
            } else {
                GeneralLoginInfo generalLoginInfo = DeviceInfoUtil.buildDeviceInfo();
                NotLoginLogReportRequest request = new NotLoginLogReportRequest(generalLoginInfo, op, messages);
                MyApplication.getInstance().attachHandler(request);
            }
        }
    }

    /**
     * There is no login check here, so these events always go out as LoginLogReportRequest. toJson
     * runs on every send to build the debug line.
     */
    private static void sendSelfEvent(LoginLogReportRequest message) {
        LogUtil2.debug("Analytics", "onSelfEventWithLoginState op = " + message.toJson());
        if (MyApplication.getInstance() != null) {
            MyApplication.getInstance().detachHandler(message);
        }
    }

    public static void initAnalytics(Context context) {
        LogUtil2.debug("Analytics", "init");
        // Turns MobclickAgent debug mode off.
        MobclickAgent.setDebugMode(false);
    }

    public static void reportAppStart() {
        // An empty array, so the request gets zero message strings rather than a null array.
        sendEventWithLoginCheck((short) 102, new String[0]);
    }

    public static void reportPageView(int categoryId) {
        // Integer arguments become decimal strings, so for example categoryId 7 becomes "7".
        sendEventWithLoginCheck((short) 103, categoryId + "");
    }

    public static void reportShortOp101(short op) {
        sendEventWithLoginCheck((short) 101, op + "");
    }

    public static void reportLoginOpen() {
        // A lone null reaches the varargs constructor as a null String array, not as an array
        // holding one null; reportShortOp316 passes an empty array instead.
        sendSelfEvent(new LoginLogReportRequest((short) 204, null));
    }

    public static void reportShortOp201(short buttonId) {
        sendSelfEvent(new LoginLogReportRequest((short) 201, buttonId + ""));
    }

    public static void reportIntOp203(int moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 203, moduleId + ""));
    }

    /**
     * Both op and count are sent as values under the fixed code 205, so the caller's op is data,
     * not the code sent.
     */
    public static void reportCount(int op, int count) {
        sendSelfEvent(new LoginLogReportRequest((short) 205, op + "", count + ""));
    }

    public static void reportLongOp206(short type, long value) {
        sendSelfEvent(new LoginLogReportRequest((short) 206, type + "", value + ""));
    }

    public static void reportShortIntEvent(short type, int num) {
        sendSelfEvent(new LoginLogReportRequest((short) 401, type + "", num + ""));
    }

    public static void reportOp401(int value, String text) {
        // Shares op 401 with reportShortIntEvent but always puts "5" first, so its values read
        // "5", value, text.
        sendSelfEvent(new LoginLogReportRequest((short) 401, "5", value + "", text));
    }

    public static void reportShortOp208(short mask) {
        sendSelfEvent(new LoginLogReportRequest((short) 208, mask + ""));
    }

    public static void reportShortOp212(short mask) {
        sendSelfEvent(new LoginLogReportRequest((short) 212, mask + ""));
    }

    public static void reportOp211() {
        sendSelfEvent(new LoginLogReportRequest((short) 211, null));
    }

    public static void reportOp213() {
        sendSelfEvent(new LoginLogReportRequest((short) 213, null));
    }

    public static void reportLongOp214(long startMs) {
        sendSelfEvent(new LoginLogReportRequest((short) 214, startMs + ""));
    }

    public static void reportDoubleEvent(short op, double value) {
        // The code 209 is fixed and the caller's op becomes the first value. Double concatenation
        // keeps a decimal point, so op 3 and value 2 send "3" and "2.0".
        sendSelfEvent(new LoginLogReportRequest((short) 209, "" + op, "" + value));
    }

    public static void reportShortOp104(short op) {
        sendEventWithLoginCheck((short) 104, op + "");
    }

    public static void reportDuration(long duration) {
        sendSelfEvent(new LoginLogReportRequest((short) 303, duration + ""));
    }

    public static void reportIntOp302(int menu_id) {
        sendSelfEvent(new LoginLogReportRequest((short) 302, menu_id + ""));
    }

    public static void reportOp304() {
        sendSelfEvent(new LoginLogReportRequest((short) 304, null));
    }

    public static void reportOp305() {
        sendSelfEvent(new LoginLogReportRequest((short) 305, null));
    }

    public static void reportLongOp306(long timeStamp) {
        sendSelfEvent(new LoginLogReportRequest((short) 306, timeStamp + ""));
    }

    public static void reportOp307() {
        sendSelfEvent(new LoginLogReportRequest((short) 307, null));
    }

    public static void reportOp308() {
        sendSelfEvent(new LoginLogReportRequest((short) 308, null));
    }

    public static void reportOp310() {
        sendSelfEvent(new LoginLogReportRequest((short) 310, null));
    }

    public static void reportOp309() {
        sendSelfEvent(new LoginLogReportRequest((short) 309, null));
    }

    public static void reportOp311() {
        sendSelfEvent(new LoginLogReportRequest((short) 311, null));
    }

    /**
     * The second value is the stored login user id (0 when none is stored).
     */
    public static void reportUserIdEvent(long userId) {
        sendSelfEvent(new LoginLogReportRequest((short) 313, userId + "", "" + PreferenceUtil.getLong("KEY_LOGIN_USER_ID")));
    }

    public static void reportShortOp315(short mask) {
        sendSelfEvent(new LoginLogReportRequest((short) 315, mask + ""));
    }

    public static void reportShortOp301(short value) {
        sendSelfEvent(new LoginLogReportRequest((short) 301, value + ""));
    }

    public static void reportShortOp402(short value) {
        sendSelfEvent(new LoginLogReportRequest((short) 402, value + ""));
    }

    public static void reportShortOp403(short value) {
        sendSelfEvent(new LoginLogReportRequest((short) 403, value + ""));
    }

    public static void reportIntOp601(int deviceId) {
        sendSelfEvent(new LoginLogReportRequest((short) 601, deviceId + ""));
    }

    public static void reportIntOp602(int moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 602, moduleId + ""));
    }

    public static void reportStringOp606(String moduleId) {
        // String ids pass through unchanged, so a null moduleId here reaches the request as a
        // one-element array holding null.
        sendSelfEvent(new LoginLogReportRequest((short) 606, moduleId));
    }

    public static void reportIntOp604(int moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 604, moduleId + ""));
    }

    public static void reportStringOp610(String deviceId) {
        sendSelfEvent(new LoginLogReportRequest((short) 610, deviceId));
    }

    public static void reportStringOp611(String moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 611, moduleId));
    }

    public static void reportStringOp612(String moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 612, moduleId));
    }

    public static void reportStringOp613(String deviceId, int moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 613, deviceId, moduleId + ""));
    }

    public static void reportStringIntOp614(String moduleId, int cmdId) {
        sendSelfEvent(new LoginLogReportRequest((short) 614, moduleId, cmdId + ""));
    }

    public static void reportStringIntOp615(String moduleId, int cmdId) {
        sendSelfEvent(new LoginLogReportRequest((short) 615, moduleId, cmdId + ""));
    }

    public static void reportStringOp605(String deviceId) {
        sendSelfEvent(new LoginLogReportRequest((short) 605, deviceId));
    }

    public static void reportStringOp608(String moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 608, moduleId));
    }

    public static void reportStringOp609(String deviceId, int moduleId) {
        sendSelfEvent(new LoginLogReportRequest((short) 609, deviceId, moduleId + ""));
    }

    public static void reportOp603(int code, long timestamp, String moduleId) {
        // Three values in order: code, timestamp, then moduleId.
        sendSelfEvent(new LoginLogReportRequest((short) 603, code + "", timestamp + "", moduleId));
    }

    public static void reportIntOp616(int positionId) {
        sendSelfEvent(new LoginLogReportRequest((short) 616, positionId + ""));
    }

    public static void reportShortOp316() {
        sendSelfEvent(new LoginLogReportRequest((short) 316, new String[0]));
    }

    public static void onActivityResume(Activity activity) {
        // Forwards straight to MobclickAgent, which expects each onResume to be matched by an
        // onPause for the same activity.
        MobclickAgent.onResume(activity);
    }

    public static void onActivityPause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    public static void logEventId(Context applicationContext, String eventId) {
        LogUtil2.debug("Analytics", "[onEvent eventID] = " + eventId);
    }

    /**
     * 登录相关
     */
    public static void reportLogin(Context context, int loginType) {
        // Codes 1, 2, 3 and 0 map to fixed labels; any other code, say 5, leaves type as the empty
        // string.
        String type = "";
        if (loginType == 1) {
            type = "WeChat";
        } else if (loginType == 2) {
            type = "QQ";
        } else if (loginType == 3) {
            type = "Weibo";
        } else if (loginType == 0) {
            type = "Mobile";
        }
        Map map = new HashMap();
        map.put("type", type);
        reportEvent(context, "login", map);
    }

    /**
     * 进程被杀后，用户重回应用时
     */
    public static void reportRecoverFromKilled(Context context, long uid, String result, String desc) {
        LogUtil2.debug("Analytics", "onKilledRecoveryEvent");
        Map map = new HashMap();
        // The key joins uid and desc with a bar and the value is result, so uid 42 and desc
        // "timeout" give the key "42|timeout".
        map.put(uid + "|" + desc, result);
        reportEvent(context, "recoverFromKilled", map);
    }

    /**
     * 分享
     */
    public static void reportShare(Context context, String param) {
        // This overload reports under "share"; the one below adds a "url" entry and reports under
        // "shareActivity".
        Map map = new HashMap();
        map.put("type", param);
        reportEvent(context, "share", map);
    }

    public static void reportShare(Context context, String param, String url) {
        Map map = new HashMap();
        map.put("type", param);
        map.put("url", url);
        reportEvent(context, "shareActivity", map);
    }

    public static void reportMenu(Context context, String menuName) {
        Map map = new HashMap();
        map.put("type", menuName);
        reportEvent(context, "menu", map);
    }

    public static void reportEvent(Context context, String eventId, Map params) {
        LogUtil2.debug("Analytics", "[onEvent eventID] = " + eventId);
    }

    public static void reportCrash(Context context, Throwable ex) {
        LogUtil2.debug("Analytics", "reportCrashError");
        // Hands the throwable to MobclickAgent.reportError; nothing goes through the app's own
        // report requests.
        MobclickAgent.reportError(context, ex);
    }

    public static void setScene(short scene) {
        // The scene stays set across any number of reportFriendAddScene calls until resetScene
        // restores -1.
        AnalyticsReporter.scene = scene;
    }

    public static void resetScene() {
        AnalyticsReporter.scene = -1;
    }

    public static void reportFriendAddScene(short addFriendMethod) {
        // Both values must differ from -1. With scene 2 and method 3 this sends op 312 with "2"
        // and "3", while an unset scene drops the event silently.
        if (scene != -1 && addFriendMethod != -1) {
            LogUtil2.debug("Analytics", "onFriendAddSceneEvent scene = " + scene + ", type = " + addFriendMethod);
            sendSelfEvent(new LoginLogReportRequest((short) 312, scene + "", addFriendMethod + ""));
        }
    }

    public static void reportIntOp701(int categoryId) {
        sendSelfEvent(new LoginLogReportRequest((short) 701, categoryId + ""));
    }

    public static void reportOp317() {
        sendSelfEvent(new LoginLogReportRequest((short) 317, "0"));
    }

    public static void reportTab1() {
        // The four tab methods share op 702 and differ only in the value, "1" to "4".
        sendSelfEvent(new LoginLogReportRequest((short) 702, "1"));
    }

    public static void reportTab2() {
        sendSelfEvent(new LoginLogReportRequest((short) 702, "2"));
    }

    public static void reportTab3() {
        sendSelfEvent(new LoginLogReportRequest((short) 702, "3"));
    }

    public static void reportTab4() {
        sendSelfEvent(new LoginLogReportRequest((short) 702, "4"));
    }
}
