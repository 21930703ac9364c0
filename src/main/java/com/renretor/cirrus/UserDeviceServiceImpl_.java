/*
 * Builds a UserDeviceServiceImpl with its collaborators. Each constructor stores the context and,
 * optionally, a root fragment. init_ then obtains the interceptor, area-of-interest service,
 * tracking helper and auth store through their getInstance_ factories, creates a new REST client,
 * and only then calls init, which needs all of them.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class UserDeviceServiceImpl_
    extends UserDeviceServiceImpl
{

    private Context context_;
    private Object rootFragment_;

    private UserDeviceServiceImpl_(Context context) {
        context_ = context;
        init_();
    }

    private UserDeviceServiceImpl_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static UserDeviceServiceImpl_ getInstance_(Context context) {
        return new UserDeviceServiceImpl_(context);
    }

    public static UserDeviceServiceImpl_ getInstance_(Context context, Object rootFragment) {
        return new UserDeviceServiceImpl_(context, rootFragment);
    }

    private void init_() {
        // Without a root fragment, rootFragment_ stays null and null is passed on to these
        // factories.
        authInterceptor = AuthInterceptor_.getInstance_(context_, rootFragment_);
        areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(context_, rootFragment_);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(context_);
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
        userDeviceRESTService = new UserDeviceRESTService_(context_);
        init();
    }

    /**
     * Keeps the current rootFragment_ but rebuilds every collaborator, including a new REST
     * client, and runs init again, which subscribes a new listener.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
