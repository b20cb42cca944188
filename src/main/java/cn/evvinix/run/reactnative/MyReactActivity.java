/*
 * Hosts a React Native root view whose bundle is loaded from the app's assets. onCreate builds the
 * ReactInstanceManager once for each activity, with the core and NativeUiPackage modules. The
 * activity's pause, resume and destroy events and its menu key are passed on to that manager.
 */
package cn.evvinix.run.reactnative;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.evvinix.run.reactnative.nativeuicompoments.NativeUiPackage;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;

public class MyReactActivity extends Activity implements DefaultHardwareBackBtnHandler {
    private ReactInstanceManager reactInstanceManager;
    private ReactRootView rootView;

    /**
     * React calls this when JS does not handle a back press, so the normal activity back behaviour
     * runs.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = new ReactRootView(this);
        // Developer support is off, so the bundle comes from the index.android.bundle asset rather
        // than a dev server; the manager starts in the RESUMED state because it is built while the
        // activity is coming to the foreground.
        reactInstanceManager = ReactInstanceManager.builder().setApplication(getApplication())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModuleName("index.android").addPackage(new MainReactPackage())
                .addPackage(new NativeUiPackage()).setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED).build();
        // HelloWorld must match the component name that the JS bundle registers, or the view
        // renders nothing.
        rootView.startReactApplication(reactInstanceManager, "HelloWorld", null);
        setContentView(rootView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (reactInstanceManager != null) {
            reactInstanceManager.onHostResume(this, this);
        }
    }


}
