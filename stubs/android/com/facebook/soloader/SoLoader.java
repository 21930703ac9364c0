package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader, which loads React Native's native libraries. There are none here (the
 * React Native stand-in is plain Java), so init has nothing to do.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
