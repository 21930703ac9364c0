package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/** Stand-in for React Native's Arguments: makes bridge maps, and converts them to and from Java. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /**
     * A bridge map as JavaScript would pass it, from Java maps, lists, strings, booleans and numbers
     * (numbers become Doubles, as JavaScript numbers do).
     */
    public static WritableNativeMap makeNativeMap(Map<String, ?> map) {
        WritableNativeMap result = new WritableNativeMap();
        map.forEach((key, value) -> result.values.put(key, fromJava(value)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, ?>) value);
        }
        if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            ((List<?>) value).forEach(item -> array.values.add(fromJava(item)));
            return array;
        }
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    static Object toJava(Object value) {
        if (value instanceof WritableNativeMap) {
            return ((WritableNativeMap) value).toHashMap();
        }
        return value instanceof WritableNativeArray ? ((WritableNativeArray) value).toArrayList() : value;
    }
}
