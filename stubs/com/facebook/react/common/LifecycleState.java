// Stand-in for React Native's LifecycleState (React Native engine not available).
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE, BEFORE_RESUME, RESUMED
}
