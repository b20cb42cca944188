// Stand-in for React Native's ReactRootView (React Native engine not available): the view a React
// screen renders into; starting the application makes the manager's context. Nothing is drawn, as no
// JavaScript runs.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private String moduleName;
    private Bundle launchOptions;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle launchOptions) {
        this.moduleName = moduleName;
        this.launchOptions = launchOptions;
        manager.createReactContextInBackground();
    }

    public String getJSModuleName() {
        return moduleName;
    }
}
