package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Stand-in for React Native's DeviceEventManagerModule: holds the device event emitter interface. */
public class DeviceEventManagerModule {
    /** Sends an event to JavaScript listeners; here ReactApplicationContext.emittedEvents records it. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
