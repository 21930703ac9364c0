/*
 * Subclass that fills the base helper's service and auth-store fields for a given context,
 * optionally tied to a fragment.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class DeregistrationHelper_
    extends DeregistrationHelper
{

    private Context context_;
    private Object rootFragment_;

    private DeregistrationHelper_(Context context) {
        context_ = context;
        init_();
    }

    private DeregistrationHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    /**
     * Builds a new instance on each call; nothing is cached.
     */
    public static DeregistrationHelper_ getInstance_(Context context) {
        return new DeregistrationHelper_(context);
    }

    public static DeregistrationHelper_ getInstance_(Context context, Object rootFragment) {
        return new DeregistrationHelper_(context, rootFragment);
    }

    private void init_() {
        userDeviceService = UserDeviceServiceImpl_.getInstance_(context_, rootFragment_);
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
    }

    /**
     * Swaps the context and rebuilds both dependencies, keeping the fragment passed at creation.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
