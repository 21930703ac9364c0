/*
 * Builds a ready AuthStore: each getInstance_ call creates a new instance, copies the given
 * context into the inherited field and runs initPreferences. rebind repeats this with another
 * context, reopening the keystore and both preference files.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class AuthStore_ extends AuthStore {

    private Context context_;
    private Object rootFragment_;

    private AuthStore_(Context context) {
        context_ = context;
        init_();
    }

    private AuthStore_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AuthStore_ getInstance_(Context context) {
        return new AuthStore_(context);
    }

    public static AuthStore_ getInstance_(Context context, Object rootFragment) {
        return new AuthStore_(context, rootFragment);
    }

    private void init_() {
        context = context_;
        initPreferences();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
