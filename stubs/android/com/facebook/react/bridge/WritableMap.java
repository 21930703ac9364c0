package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: a map sent to JavaScript. */
public interface WritableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);
}
