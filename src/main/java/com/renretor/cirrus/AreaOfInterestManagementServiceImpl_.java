/*
 * A concrete subclass that injects every dependency of the service and moves its thread-annotated
 * methods onto the right thread. Each getInstance_ call builds a new object, and init_ fills the
 * fields in order and only then calls init, which needs the REST service, auth store, interceptor
 * and tracking helper already set. The two prompt methods run inline on the main thread and are
 * posted to it otherwise. registerNewGeofences and stopMonitoringLocations are always queued on
 * the background executor and return at once, with any Throwable handed to the default
 * uncaught-exception handler.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class AreaOfInterestManagementServiceImpl_
        extends AreaOfInterestManagementServiceImpl
{

    /**
     * Context used to build dependencies; init_ copies it into the inherited context field.
     */
    private Context context_;
    /**
     * Root fragment passed to dependencies that accept one; it stays null with the single-argument
     * constructor.
     */
    private Object rootFragment_;

    private AreaOfInterestManagementServiceImpl_(Context context) {
        context_ = context;
        init_();
    }

    private AreaOfInterestManagementServiceImpl_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AreaOfInterestManagementServiceImpl_ getInstance_(Context context) {
        return new AreaOfInterestManagementServiceImpl_(context);
    }

    public static AreaOfInterestManagementServiceImpl_ getInstance_(Context context, Object rootFragment) {
        return new AreaOfInterestManagementServiceImpl_(context, rootFragment);
    }

    private void init_() {
        locationPreferences = new LocationPreferences_(context_);
        permissionsPreferences = new PermissionsPreferences_(context_);
        authInterceptor = AuthInterceptor_.getInstance_(context_, rootFragment_);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(context_);
        authStore = AuthStore_.getInstance_(context_, rootFragment_);
        areaOfInterestDB = AreaOfInterestDB_.getInstance_(context_, rootFragment_);
        areaOfInterestRefreshManager = AreaOfInterestRefreshManager_.getInstance_(context_);
        context = context_;
        areaOfInterestRESTService = new AreaOfInterestRESTService_(context_);
        init();
    }

    /**
     * Replaces the context and rebuilds every dependency and the REST configuration from it,
     * keeping the root fragment.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Runs the permission request on the UI thread.
     */
    @Override
    protected void promptUserToEnableGrantPermissionsInternal(final List<AreaOfInterest> desiredAoIs, final Set<String> currentlyMonitoredAoIs) {
        // A call on the main thread runs immediately; any other thread posts it with zero delay
        // and returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.promptUserToEnableGrantPermissionsInternal(desiredAoIs, currentlyMonitoredAoIs);
            return;
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AreaOfInterestManagementServiceImpl_.super.promptUserToEnableGrantPermissionsInternal(desiredAoIs, currentlyMonitoredAoIs);
                }
            }, 0L);
            return ;
        }
    }

    @Override
    protected void promptUserToEnableGrantPermissions(final List<AreaOfInterest> desiredAoIs, final Set<String> currentlyMonitoredAoIs) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.promptUserToEnableGrantPermissions(desiredAoIs, currentlyMonitoredAoIs);
            return;
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AreaOfInterestManagementServiceImpl_.super.promptUserToEnableGrantPermissions(desiredAoIs, currentlyMonitoredAoIs);
                }
            }, 0L);
            return ;
        }
    }

    @Override
    protected void registerNewGeofences(final List<AreaOfInterest> areasOfInterestToAdd, final Set<String> currentlyMonitoredAoIs) {
        // Queued even when already on a background thread, so the caller never waits for the
        // geofencing call to start.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AreaOfInterestManagementServiceImpl_.super.registerNewGeofences(areasOfInterestToAdd, currentlyMonitoredAoIs);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopMonitoringLocations() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    AreaOfInterestManagementServiceImpl_.super.stopMonitoringLocations();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
