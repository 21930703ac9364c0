/*
 * Wires the collaborators of UserDeviceRegistrationHelper from a Context and moves
 * saveOrUpdateUserDevice onto a background executor. Each getInstance_ call builds a new helper.
 * The run lock lives in static fields of the parent, so separate instances still share it.
 */
package com.renretor.cirrus;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class UserDeviceRegistrationHelper_
    extends UserDeviceRegistrationHelper
{

    private Context context_;
    private Object rootFragment_;

    private UserDeviceRegistrationHelper_(Context context) {
        context_ = context;
        init_();
    }

    private UserDeviceRegistrationHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static UserDeviceRegistrationHelper_ getInstance_(Context context) {
        return new UserDeviceRegistrationHelper_(context);
    }

    public static UserDeviceRegistrationHelper_ getInstance_(Context context, Object rootFragment) {
        return new UserDeviceRegistrationHelper_(context, rootFragment);
    }

    /**
     * Builds every collaborator from context_. rootFragment_ stays null when the one-argument
     * factory was used and is passed on as it is.
     */
    private void init_() {
        userDevicePreferences = new UserDevicePreferences_(context_);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(context_);
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
        userDeviceService = UserDeviceServiceImpl_.getInstance_(context_, rootFragment_);
        areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(context_, rootFragment_);
        context = context_;
    }

    /**
     * Swaps the context and recreates all collaborators, replacing the old ones instead of
     * updating them.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveOrUpdateUserDevice() {
        // Queued with zero delay. The parent method already catches Exception, so the handler
        // below only sees other Throwables such as Errors.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UserDeviceRegistrationHelper_.super.saveOrUpdateUserDevice();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
