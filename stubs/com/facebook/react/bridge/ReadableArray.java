// Stand-in for React Native's ReadableArray (React Native engine not available): arguments from JS.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    double getDouble(int index);

    int getInt(int index);

    boolean getBoolean(int index);

    String getString(int index);

    ReadableArray getArray(int index);
}
