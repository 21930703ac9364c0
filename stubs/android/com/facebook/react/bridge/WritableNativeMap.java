package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native's WritableNativeMap, backed by a Java map instead of native memory.
 * Values: String, Double, Boolean, WritableNativeMap, WritableNativeArray or null.
 */
public class WritableNativeMap implements ReadableMap, WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) required(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) required(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    private Object required(String name) {
        Object value = values.get(name);
        // A missing key throws IllegalArgumentException here, where React Native throws its
        // NoSuchKeyException.
        if (value == null) {
            throw new IllegalArgumentException("No value for key " + name);
        }
        return value;
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        values.forEach((key, value) -> result.put(key, Arguments.toJava(value)));
        return result;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
