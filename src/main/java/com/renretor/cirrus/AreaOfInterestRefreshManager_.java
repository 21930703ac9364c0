/*
 * Keeps one process-wide AreaOfInterestRefreshManager. The first getInstance_ call creates it and
 * its preference stores from the application context, and every later call returns that same
 * instance.
 */
package com.renretor.cirrus;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AreaOfInterestRefreshManager_
    extends AreaOfInterestRefreshManager
{

    private Context appContext;
    private Object rootFragment;
    private static AreaOfInterestRefreshManager_ instance_;

    private AreaOfInterestRefreshManager_(Context context) {
        appContext = context;
    }

    private AreaOfInterestRefreshManager_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static AreaOfInterestRefreshManager_ getInstance_(Context context) {
        if (instance_ == null) {
            Context context_;
            // The current view notifier is set aside while the singleton and its preferences are
            // built. It is restored afterwards, so the caller's notifier is back in place once
            // init_ has run.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            context_ = context.getApplicationContext();
            instance_ = new AreaOfInterestRefreshManager_(context_);
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        locationPreferences = new LocationPreferences_(appContext);
        permissionsPreferences = new PermissionsPreferences_(appContext);
    }

}
