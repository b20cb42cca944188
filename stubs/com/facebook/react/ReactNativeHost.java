// Stand-in for React Native's ReactNativeHost (React Native engine not available): makes the app's
// one ReactInstanceManager from its packages and bundle file, and drops it on clear().
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            ReactInstanceManager.Builder builder = ReactInstanceManager.builder().setApplication(application)
                    .setJSMainModuleName(getJSMainModuleName()).setUseDeveloperSupport(getUseDeveloperSupport())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
            for (ReactPackage reactPackage : getPackages()) builder.addPackage(reactPackage);
            String bundleFile = getJSBundleFile();
            if (bundleFile != null) builder.setJSBundleFile(bundleFile);
            else builder.setBundleAssetName(getBundleAssetName());
            reactInstanceManager = builder.build();
        }
        return reactInstanceManager;
    }

    public boolean hasInstance() {
        return reactInstanceManager != null;
    }

    public void clear() {
        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    protected abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
