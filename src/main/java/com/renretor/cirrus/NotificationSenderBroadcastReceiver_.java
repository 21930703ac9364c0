/*
 * On every broadcast, fills the parent receiver's preferences, notification manager and auth store
 * from the delivered context. It then calls the parent's onReceive, which reads those fields.
 */
package com.renretor.cirrus;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class NotificationSenderBroadcastReceiver_
    extends NotificationSenderBroadcastReceiver
{

    private void init_(Context context) {
        permissionsPreferences = new PermissionsPreferences_(context);
        notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        authStore = AuthStore_.getInstance_(context, null);
    }

    @Override
    @SuppressLint({
        "NewApi"
    })
    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

}
