// Stand-in for React Native's WritableMap (React Native engine not available).
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);
}
