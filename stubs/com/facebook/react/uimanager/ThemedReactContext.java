// Stand-in for React Native's ThemedReactContext (React Native engine not available): the context
// native views are made in, themed by the activity.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactContext, Context base) {
        super(base);
        setCurrentActivity(reactContext.getCurrentActivity());
    }
}
