package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for React Native's WritableNativeArray, backed by a Java list instead of native memory. */
public class WritableNativeArray {
    final List<Object> values = new ArrayList<>();

    public void pushString(String value) {
        values.add(value);
    }

    /** Plain Java copy, nested values converted as in ReadableMap.toHashMap. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        values.forEach(value -> result.add(Arguments.toJava(value)));
        return result;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
