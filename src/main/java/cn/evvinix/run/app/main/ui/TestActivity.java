/*
 * An activity that can appear over the lock screen and closes itself either on the first touch or
 * when the screen turns on with no call in progress. initData wires up three inputs: a call-state
 * listener that stores the latest state in callState, a screen on/off receiver that reads
 * callState, and a bound RunRecordService. A touch starts SplashActivity as a launcher intent
 * before finishing. onDestroy unregisters the receiver and unbinds the service.
 */
package cn.evvinix.run.app.main.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.service.RunRecordService;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;

public class TestActivity extends BaseActivity {

    private static final String LOG_TAG = "TestActivity";

    /**
     * Both callbacks only log. The binder is not stored, so nothing in this class calls into the
     * service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil2.debug(LOG_TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil2.debug(LOG_TAG, "onServiceDisconnected");
        }
    };

    @Override
    protected int getLayoutId() {
        // Window.requestFeature must run before the content view is set. FLAG_SHOW_WHEN_LOCKED
        // lets this window show above the keyguard.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        return R.layout.activity_test;
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {
        // The listener keeps only a weak reference to this activity, so the telephony service
        // holding the listener does not by itself keep the activity reachable.
        callStateListener = new CallStateListener(this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Only ACTION_SCREEN_ON leads to any action in ScreenReceiver; SCREEN_OFF is delivered but
        // ignored.
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(999);
        registerReceiver(screenReceiver, filter);
        // BIND_AUTO_CREATE starts RunRecordService if it is not already running, and the binding
        // lasts until onDestroy unbinds it.
        bindRunService();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions from either call are caught and dropped, so teardown continues.
        try {
            unregisterReceiver(screenReceiver);
            unbindRunService();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil2.debug(LOG_TAG, "onNewIntent() called with: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil2.debug(LOG_TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil2.debug(LOG_TAG, "onResume() called with: ");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event, whatever its action, opens the splash screen and finishes this
        // activity, so the first ACTION_DOWN already closes it.
        LogUtil2.debug(LOG_TAG, "onTouchEvent");
        openSplash();
        finish();
        return super.onTouchEvent(event);
    }

    private void openSplash(){
        LogUtil2.debug(LOG_TAG, "resumeToFront()");
        // ACTION_MAIN with CATEGORY_LAUNCHER plus an explicit component starts SplashActivity the
        // way a launcher would, with an added "test" extra.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.putExtra("test", "test");
        i.setComponent(new ComponentName(this, SplashActivity.class));
        startActivity(i);
    }

    private void bindRunService() {
        Intent intent = new Intent(this, RunRecordService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindRunService() {
        unbindService(serviceConnection);
    }

    /**
     * Static so it holds no implicit outer reference. Each callback stores the new state on the
     * activity if it still exists and is dropped otherwise.
     */
    private static class CallStateListener extends PhoneStateListener {
        WeakReference<TestActivity> activityRef;

        public CallStateListener(TestActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d("TestActivity", "onCallStateChanged: " + state);
            if (activityRef.get() != null) {
                activityRef.get().callState = state;
            }
        }
    }

    /**
     * Non-static so it can read callState and call finish on the enclosing activity.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("TestActivity", "onReceive: screen on");
                // With a call ringing or active the activity stays open. For example,
                // CALL_STATE_RINGING on screen-on leaves it showing, while CALL_STATE_IDLE closes
                // it.
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    finish();
                }
            }
        }
    }

    /**
     * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE, so before any callback a
     * screen-on closes the activity.
     */
    private int callState;
    private PhoneStateListener callStateListener;
    private TelephonyManager telephonyManager;
    private ScreenReceiver screenReceiver;
}
