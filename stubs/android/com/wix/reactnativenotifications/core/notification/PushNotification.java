package com.wix.reactnativenotifications.core.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push library's PushNotification: posts the push as a notification that opens the
 * app's launch activity. Title and body are the bundle's "title" and "body", read when shown.
 */
public class PushNotification implements IPushNotification {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    /** Reads the push bundle as it stands when asked. */
    public static class Props {
        private final Bundle mBundle;

        Props(Bundle bundle) {
            mBundle = bundle;
        }

        public String getTitle() {
            return mBundle.getString("title");
        }

        public String getBody() {
            return mBundle.getString("body");
        }
    }

    protected final Context mContext;
    protected final Props mNotificationProps;
    protected final AppLaunchHelper mAppLaunchHelper;

    /**
     * The lifecycle facade and JS helper are ignored here, so every push is posted whatever the
     * app's state and none of them reaches JavaScript, unlike the library, which uses them to tell
     * JavaScript of each push.
     */
    protected PushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
        mContext = context;
        mNotificationProps = new Props(bundle);
        mAppLaunchHelper = appLaunchHelper;
    }

    @Override
    public void onReceived() throws InvalidNotificationException {
        int id = sNextId.getAndIncrement();
        PendingIntent intent = PendingIntent.getActivity(mContext, id, mAppLaunchHelper.getLaunchIntent(mContext),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, getNotificationBuilder(intent).build());
    }

    protected Notification.Builder getNotificationBuilder(PendingIntent intent) {
        int icon = mContext.getApplicationInfo().icon;
        return new Notification.Builder(mContext)
                .setContentTitle(mNotificationProps.getTitle())
                .setContentText(mNotificationProps.getBody())
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentIntent(intent)
                .setAutoCancel(true);
    }
}
