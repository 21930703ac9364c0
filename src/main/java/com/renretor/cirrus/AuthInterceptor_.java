/*
 * Fills the interceptor's AuthStore, OAuth2TokenService and context fields through init_. Each
 * getInstance_ call returns a new instance, and rebind swaps in a new context and reruns init_ to
 * fetch the collaborators again for it.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class AuthInterceptor_
    extends AuthInterceptor
{

    private Context appContext;
    private Object rootFragment;

    private AuthInterceptor_(Context context) {
        appContext = context;
        init_();
    }

    private AuthInterceptor_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
        init_();
    }

    public static AuthInterceptor_ getInstance_(Context context) {
        return new AuthInterceptor_(context);
    }

    public static AuthInterceptor_ getInstance_(Context context, Object rootFragment) {
        return new AuthInterceptor_(context, rootFragment);
    }

    private void init_() {
        // rootFragment stays null for instances made with the one-argument getInstance_.
        authStore = AuthStore_.getInstance_(appContext, rootFragment);
        oAuth2TokenService = OAuth2TokenServiceImpl_.getInstance_(appContext, rootFragment);
        context = appContext;
    }

    public void rebind(Context context) {
        appContext = context;
        init_();
    }

}
