package cn.evvinix.run.net;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.evvinix.run.service.WalkStepService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Step counting: WalkStepService sets its alarms, and an alarm wakes it through the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class StepAlarmTest {

    @Test
    public void motionCheckAlarmRestartsTheStepServiceThroughItsReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        WalkStepService.startWork();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WalkStepService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WalkStepService.class, started).create().startCommand(0, 1);

        ShadowAlarmManager.ScheduledAlarm motionCheck = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("cn.evvinix.run.action.motion_check".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                motionCheck = alarm;
            }
        }
        assertNotNull(motionCheck);
        shadowOf(app).clearStartedServices();
        motionCheck.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent woken = shadowOf(app).getNextStartedService();
        assertEquals(WalkStepService.class.getName(), woken.getComponent().getClassName());
        assertEquals("cn.evvinix.run.action.motion_check", woken.getAction());
    }
}
