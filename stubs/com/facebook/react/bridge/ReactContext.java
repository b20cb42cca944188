// Stand-in for React Native's ReactContext (React Native engine not available): the application
// context plus the registered native modules, the view managers and the activity in front.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** As in the engine, two modules may not share a name. */
    public void addNativeModule(NativeModule module) {
        if (modules.containsKey(module.getName())) {
            throw new IllegalStateException("Native module " + module.getName() + " tried to override an existing module");
        }
        modules.put(module.getName(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule module : modules.values()) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }

    public void setViewManagers(List<ViewManager> managers) {
        viewManagers.clear();
        viewManagers.addAll(managers);
    }

    /** The view manager JS names a native view by, or null. */
    public ViewManager getViewManager(String name) {
        ViewManager found = null;
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(name)) found = manager;
        }
        return found;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
