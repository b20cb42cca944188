/*
 * When the alarm broadcast arrives, starts WalkStepService with the wake action, so the service
 * does the wake-up work instead of this receiver.
 */
package cn.evvinix.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evvinix.run.service.WalkStepService;
import cn.evvinix.run.utils.LogUtil2;

public class WakeUpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil2.debug("WakeUpAlarmReceiver", "alarm receiver wake");
        Intent i = new Intent(context, WalkStepService.class);
        // The action string is how the service tells this start apart from the motion-check start.
        i.setAction("cn.evvinix.run.action.wake");
        context.startService(i);
    }
}
