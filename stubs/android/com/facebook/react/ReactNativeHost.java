package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactNativeHost: builds one ReactApplicationContext and the native
 * modules of its packages, and hands modules out by name (there is no JavaScript here to call them).
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private final Map<String, NativeModule> mModules = new HashMap<>();
    private ReactApplicationContext mReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();

    /** Built on first use, with the native modules of every package; later calls reuse it. */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    mModules.put(module.getName(), module);
                }
            }
        }
        return mReactContext;
    }

    /** The native module registered under this name, as JavaScript reaches it, or null. */
    public synchronized NativeModule getModule(String name) {
        getReactApplicationContext();
        return mModules.get(name);
    }
}
