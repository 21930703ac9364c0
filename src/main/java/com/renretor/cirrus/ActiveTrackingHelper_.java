package com.renretor.cirrus;

import android.app.Application;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActiveTrackingHelper_
    extends ActiveTrackingHelper
{

    private Context appContext;
    private static ActiveTrackingHelper_ instance_;

    private ActiveTrackingHelper_(Context context) {
        appContext = context;
    }

    /**
     * Lazily creates one instance that is kept for the process, bound to the application context.
     * The instance is set before its fields are filled, so collaborators that ask for it while it
     * is being built get this same instance.
     */
    public static ActiveTrackingHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ActiveTrackingHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        context = appContext;
        app = (Application) appContext;
        authStore = AuthStore_.getInstance_(appContext);
        trackingService = UserTrackingEventActivityServiceImpl_.getInstance_(appContext);
        calledAfterInjection();
    }

}
