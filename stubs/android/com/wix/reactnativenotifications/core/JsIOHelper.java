package com.wix.reactnativenotifications.core;

/**
 * Stand-in for the push library's JsIOHelper, which talks to JavaScript. The app only passes it
 * along, so it has no members here.
 */
public class JsIOHelper {
}
