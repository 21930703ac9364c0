package com.wix.reactnativenotifications.core;

/** Stand-in for the push library's AppLifecycleFacadeHolder: the process-wide facade. */
public class AppLifecycleFacadeHolder {
    private static final AppLifecycleFacade sInstance = new AppLifecycleFacade() { };

    public static AppLifecycleFacade get() {
        return sInstance;
    }
}
