// Stand-in for React Native's DefaultHardwareBackBtnHandler (React Native engine not available).
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
