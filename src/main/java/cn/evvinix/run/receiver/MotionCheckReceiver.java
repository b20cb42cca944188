/*
 * Passes each broadcast it receives on to WalkStepService as a start command with the motion-check
 * action, so the service does the work instead of the receiver.
 */
package cn.evvinix.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evvinix.run.service.WalkStepService;
import cn.evvinix.run.utils.LogUtil2;

/**
 * 测试记步数，跑步
 * */
public class MotionCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil2.debug("MotionCheckReceiver", "onReceive: ");
        Intent i = new Intent(context, WalkStepService.class);
        // The service tells this start apart from its other starts by this action string.
        i.setAction("cn.evvinix.run.action.motion_check");
        context.startService(i);
    }
}
