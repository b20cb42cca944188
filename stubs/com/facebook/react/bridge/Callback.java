// Stand-in for React Native's Callback (React Native engine not available): hands values back to JS.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
