/*
 * Returns true when any one of three checks matches: either of two stored preference ints equals
 * 4, or the application's channel string equals a fixed name. Otherwise it returns false.
 */
package cn.evvinix.run.thirdsocial;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.ChannelUtil;

public class PlatformChecker {

    public static boolean isOtherPlatform() {
        if (4 == PreferenceUtil.getInt("KEY_OTHER_PLATFORM") ||
                ChannelUtil.getChannel(MyApplication.getInstance()).equals("tsinghua") ||
                4 == PreferenceUtil.getInt(PreferenceUtil.SHANGHAI_BRANCH_COMPANY)) {
            return true;
        } else {
            return false;
        }
    }

}
