// Stand-in for React Native's ReactApplication (React Native engine not available).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
