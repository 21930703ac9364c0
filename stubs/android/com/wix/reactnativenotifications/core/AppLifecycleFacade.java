package com.wix.reactnativenotifications.core;

/**
 * Stand-in for the push library's AppLifecycleFacade. The app only passes it along, so it has no
 * members here.
 */
public interface AppLifecycleFacade {
}
