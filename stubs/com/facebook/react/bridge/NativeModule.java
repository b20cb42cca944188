// Stand-in for React Native's NativeModule (React Native engine not available): a module JS calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
