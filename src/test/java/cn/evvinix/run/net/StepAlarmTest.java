package cn.evvinix.run.net;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.evvinix.run.service.WalkStepService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Step counting: WalkStepService sets its alarms, and an alarm wakes it through the manifest
 * receiver; stopped (a run counts its own steps), it leaves no alarm to wake it.
 */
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

    private static boolean wakeAlarmSet(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("cn.evvinix.run.action.wake".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stoppedStepCountingLeavesNoWakeAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        ServiceController<WalkStepService> steps = Robolectric.buildService(WalkStepService.class).create();
        assertTrue(wakeAlarmSet(app));
        steps.destroy();
        assertFalse("the wake alarm outlives the service and would start it again", wakeAlarmSet(app));
    }
}
