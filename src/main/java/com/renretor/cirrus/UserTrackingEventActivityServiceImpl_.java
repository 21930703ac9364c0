/*
 * Builds a UserTrackingEventActivityServiceImpl with its collaborators. The constructors store the
 * context and an optional root fragment. init_ then fetches the interceptor, auth store,
 * area-of-interest service and tracking helper through their getInstance_ factories, creates a new
 * REST client and calls init.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class UserTrackingEventActivityServiceImpl_
    extends UserTrackingEventActivityServiceImpl
{

    private Context context_;
    private Object rootFragment_;

    private UserTrackingEventActivityServiceImpl_(Context context) {
        context_ = context;
        init_();
    }

    private UserTrackingEventActivityServiceImpl_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static UserTrackingEventActivityServiceImpl_ getInstance_(Context context) {
        return new UserTrackingEventActivityServiceImpl_(context);
    }

    public static UserTrackingEventActivityServiceImpl_ getInstance_(Context context, Object rootFragment) {
        return new UserTrackingEventActivityServiceImpl_(context, rootFragment);
    }

    /**
     * All assignments come before init, which reads the client, interceptor and authStore. The
     * area-of-interest service and tracking helper are read later by the error handler on a 401.
     */
    private void init_() {
        authInterceptor = AuthInterceptor_.getInstance_(context_, rootFragment_);
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
        areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(context_, rootFragment_);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(context_);
        userTrackingEventActivityRESTService = new UserTrackingEventActivityRESTService_(context_);
        init();
    }

    /**
     * Replaces the context but keeps rootFragment_; everything is rebuilt, including a new REST
     * client and a new API URL subscription.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
