package com.wix.reactnativenotifications.core;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the push library's AppLaunchHelper: finds the intent that opens the app. */
public class AppLaunchHelper {
    public Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
