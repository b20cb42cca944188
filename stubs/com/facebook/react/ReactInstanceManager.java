// Stand-in for React Native's ReactInstanceManager (React Native engine and JS runtime not available).
// Like the engine it makes one ReactApplicationContext, asks every package for its native modules
// (a name may be registered once) and view managers, and follows the host activity's lifecycle.
// No JavaScript runs: the bundle is only located.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";
    private final Application application;
    private final List<ReactPackage> packages;
    private final String bundleFile, bundleAssetName;
    private LifecycleState state;
    private ReactApplicationContext currentContext;
    private DefaultHardwareBackBtnHandler backHandler;

    private ReactInstanceManager(Builder b) {
        application = b.application;
        packages = new ArrayList<>(b.packages);
        bundleFile = b.bundleFile;
        bundleAssetName = b.bundleAssetName;
        state = b.state;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentContext;
    }

    public String getJSBundleFile() {
        return bundleFile != null ? bundleFile : "assets://" + bundleAssetName;
    }

    public void createReactContextInBackground() {
        if (currentContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) context.addNativeModule(module);
        }
        context.setViewManagers(createAllViewManagers(context));
        Log.d(TAG, "context ready, bundle " + getJSBundleFile());
        currentContext = context;
    }

    public List<ViewManager> createAllViewManagers(ReactApplicationContext context) {
        List<ViewManager> all = new ArrayList<>();
        for (ReactPackage reactPackage : packages) all.addAll(reactPackage.createViewManagers(context));
        return all;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backHandler = handler;
        state = LifecycleState.RESUMED;
        if (currentContext != null) currentContext.setCurrentActivity(activity);
    }

    public void onHostPause(Activity activity) {
        state = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        state = LifecycleState.BEFORE_CREATE;
        backHandler = null;
        if (currentContext != null && currentContext.getCurrentActivity() == activity) currentContext.setCurrentActivity(null);
    }

    public LifecycleState getLifecycleState() {
        return state;
    }

    /** No JS handles the back key, so it goes straight back to the activity. */
    public void onBackPressed() {
        if (backHandler != null) backHandler.invokeDefaultOnBackPressed();
    }

    public void showDevOptionsDialog() {
    }

    public void destroy() {
        currentContext = null;
    }

    public static class Builder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<>();
        private String bundleFile, bundleAssetName, mainModuleName;
        private boolean developerSupport;
        private LifecycleState state = LifecycleState.BEFORE_CREATE;

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setBundleAssetName(String name) {
            bundleAssetName = name;
            return this;
        }

        public Builder setJSBundleFile(String file) {
            bundleFile = file;
            return this;
        }

        public Builder setJSMainModuleName(String name) {
            mainModuleName = name;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        public Builder setUseDeveloperSupport(boolean use) {
            developerSupport = use;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState state) {
            this.state = state;
            return this;
        }

        public ReactInstanceManager build() {
            if (application == null) throw new IllegalStateException("Application property has not been set");
            return new ReactInstanceManager(this);
        }
    }
}
