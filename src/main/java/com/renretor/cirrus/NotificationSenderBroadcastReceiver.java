/*
 * Posts a notification asking for location access when it receives ON_LOCATION_NEEDED_ACTION. A
 * stored first-attempt flag gates it: the flag defaults to true and
 * displayLocationNeededNotification sets it false before posting. After that, broadcasts do
 * nothing while the flag stays false. Its fields are filled by the
 * NotificationSenderBroadcastReceiver_ subclass before this onReceive runs.
 */
package com.renretor.cirrus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class NotificationSenderBroadcastReceiver extends BroadcastReceiver {
    public static final String ON_LOCATION_NEEDED_ACTION = "com.renretor.cirrus.ON_LOCATION_NEEDED_ACTION";
    public static final int NOTIFICATION_ID = 1820505979;
    public static final int LOCATION_NEEDED_NOTIFICATION_ID = 929291883;

    protected NotificationManager notificationManager;
    protected AuthStore authStore;
    protected PermissionsPreferences_ permissionsPreferences;

    @Override
    public synchronized void onReceive(final Context context, Intent intent) {
        // Any other action is ignored.
        if (StringUtils.equals(intent.getAction(), ON_LOCATION_NEEDED_ACTION)) {
            boolean isFirstAccessAttempt = permissionsPreferences.firstLocationAccessAttempt().getOr(true);
            if (isFirstAccessAttempt) {
                this.displayLocationNeededNotification(context);
            }
        }
    }

    private void displayLocationNeededNotification(Context context) {
        permissionsPreferences.firstLocationAccessAttempt().put(false);

        String body = context.getString(R.string.permission_desired_location_services_body);
        // PRIORITY_MIN and the low-importance service channel keep this notification quiet.
        // BigTextStyle shows the whole body when expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainApplication.SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_silhouette)
                .setColor(context.getResources().getColor(R.color.action_bar_background))
                .setContentTitle(context.getString(R.string.permission_desired_location_services_title))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setTicker(context.getString(R.string.permission_desired_location_services_title))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentText(body);

        Intent notifyIntent = new Intent(context, MainActivity.class);

        // A receiver context has no task, so NEW_TASK is needed. CLEAR_TOP brings an existing
        // MainActivity forward and finishes activities above it.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // ONE_SHOT lets the tap fire once. UPDATE_CURRENT replaces extras of a matching pending
        // intent. IMMUTABLE is required from API 31.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent intent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                notifyIntent,
                flag
        );

        builder.setContentIntent(intent);
        // Posted under LOCATION_NEEDED_NOTIFICATION_ID, the id MainActivity.onNotificationReceived
        // cancels. NOTIFICATION_ID serves only as the pending intent's request code.
        notificationManager.notify(LOCATION_NEEDED_NOTIFICATION_ID, builder.build());
    }
}
