package com.facebook.react.bridge;

/** Stand-in for React Native's JavaScriptModule: marks interfaces whose calls go to JavaScript. */
public interface JavaScriptModule {
}
