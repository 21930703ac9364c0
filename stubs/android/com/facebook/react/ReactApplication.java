package com.facebook.react;

/** Stand-in for React Native's ReactApplication: an Application that owns a React host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
