/*
 * Starts the upload of today's step records to the server through StepUtil each time its broadcast
 * arrives, and only logs the call.
 */
package cn.evvinix.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.StepUtil;

/**
 * 更新本地步数记录到server
* */
public class SyncStepReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil2.debug("SyncStepReceiver","onReceive");
        StepUtil.syncStepsOfToday();
    }
}
