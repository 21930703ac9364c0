/*
 * Creates a new OAuth2TokenServiceImpl on every getInstance_ call, injecting the AuthStore from
 * AuthStore_ and a fresh REST client, then running init. rebind repeats that whole injection with
 * the new context, so it replaces the client and subscribes another API URL listener.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class OAuth2TokenServiceImpl_
    extends OAuth2TokenServiceImpl
{

    private Context context_;
    private Object rootFragment_;

    private OAuth2TokenServiceImpl_(Context context) {
        context_ = context;
        init_();
    }

    private OAuth2TokenServiceImpl_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static OAuth2TokenServiceImpl_ getInstance_(Context context) {
        return new OAuth2TokenServiceImpl_(context);
    }

    public static OAuth2TokenServiceImpl_ getInstance_(Context context, Object rootFragment) {
        return new OAuth2TokenServiceImpl_(context, rootFragment);
    }

    private void init_() {
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
        oAuth2TokenRESTService = new OAuth2TokenRESTService_(context_);
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
