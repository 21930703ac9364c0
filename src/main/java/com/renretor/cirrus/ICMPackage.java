/*
 * Creates a fresh ICMModule bound to the given React context each time the bridge asks for native
 * modules, as the package's only module.
 */
package com.renretor.cirrus;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the ICM native module with React Native.
 */
public class ICMPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ICMModule(reactContext));
        return modules;
    }
}
