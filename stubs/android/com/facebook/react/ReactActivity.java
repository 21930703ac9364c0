package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Stand-in for React Native's ReactActivity: on create it starts the application's React host
 * (context and native modules) and keeps the context's current activity up to date.
 */
public abstract class ReactActivity extends Activity {
    private ReactApplicationContext mReactContext;

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        mReactContext.onHostPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mReactContext.onHostPause(this);
        super.onDestroy();
    }
}
