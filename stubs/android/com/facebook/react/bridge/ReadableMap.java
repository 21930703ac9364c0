package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's ReadableMap: a map passed from JavaScript. */
public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);

    /** Plain Java copy: nested maps as HashMaps, arrays as ArrayLists, numbers as Doubles. */
    HashMap<String, Object> toHashMap();
}
