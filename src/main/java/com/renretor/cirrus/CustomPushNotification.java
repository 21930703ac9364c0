/*
 * Turns an incoming push bundle into either a displayed alert or a background update. The
 * constructor classifies the bundle once. Without an "mi" value the push is not shown, and an
 * "aoi-update" type hands its "aois" string to the area-of-interest service. With an "mi" value,
 * the subject and body are copied into the keys the base class displays and the tone name is kept.
 * onReceived then rejects non-displayable pushes. getNotificationBuilder registers the channel and
 * plays the kept tone when device settings allow.
 */
package com.renretor.cirrus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.wix.reactnativenotifications.core.notification.IPushNotification;
import com.wix.reactnativenotifications.core.notification.PushNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomPushNotification extends PushNotification {

  private static final Logger logger = LoggerFactory.getLogger(CustomPushNotification.class);

  /**
   * Raw tone name from the "a" key. It is null for non-displayable pushes and when the key is
   * absent, and in both cases no tone is played.
   */
  private final String alertTone;
  /**
   * Set once in the constructor and read by onReceived to refuse pushes that carry no "mi" value.
   */
  private final boolean isNotification;

  protected CustomPushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper) {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);

    // if mi is not set, this push is not a displayable notification
    if (StringUtils.isBlank(bundle.getString("mi"))) {
      if (StringUtils.equals(bundle.getString("type"), "aoi-update")) {
        logger.info("Received aoi update " + bundle);
        // hand the 'aois' value to the AreaOfInterestManagementService for processing
        AreaOfInterestManagementService mainThreadManager = AreaOfInterestManagementServiceImpl_.getInstance_(context);

        final String aois = bundle.getString("aois");
        mainThreadManager.processPushNotificationString(aois);
      } else {
        logger.warn("Received a push with an unknown type");
      }

      alertTone = null;
      isNotification = false;
    } else {
      // Missing "m" or "b" keys fall back to the placeholder texts, so an absent key never leaves
      // the title or body unset; an empty string is still copied as is.
      bundle.putCharSequence("title", bundle.getString("m", "No Subject"));
      bundle.putCharSequence("body", bundle.getString("b", "No Body"));
      alertTone = bundle.getString("a");
      isNotification = true;
    }
  }

  /**
   * Builds the notification with expanded body text, vibration, lights and maximum priority, then
   * registers the channel and attaches it. The tone decision comes last because it reads the
   * channel as registered.
   */
  @Override
  protected Notification.Builder getNotificationBuilder(PendingIntent intent) {
    Notification.Builder notificationBuilder = new Notification.Builder(mContext)
        .setContentTitle(mNotificationProps.getTitle())
        .setStyle(new Notification.BigTextStyle()
              .bigText(mNotificationProps.getBody()))
        .setTicker(mContext.getString(R.string.notification_alert_new_message))
        .setContentText(mContext.getString(R.string.notification_alert_new_message))
        .setSmallIcon(R.drawable.ic_launcher_silhouette)
        .setContentIntent(intent)
        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        .setPriority(Notification.PRIORITY_MAX)
        .setAutoCancel(true);

    setUpIconColor(notificationBuilder);

    String channelId = "icmobile_channel_02";

    String channelName = "InformaCast";
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    // Created with default importance but raised to high before registration. Once a channel with
    // this id exists, recreating it does not change the importance or sound the user has settled
    // on.
    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
    notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.enableLights(true);
    notificationChannel.enableVibration(true);
    // don't let the OS play a sound, the alert tone is played below
    Uri alarmSoundUri = AlertToneHelper.getToneURI(mContext, "silence");
    notificationChannel.setSound(alarmSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);

    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(notificationChannel);
    // The registered channel carries what the user set in the system settings (importance, Do Not
    // Disturb), which the checks below must follow.
    notificationChannel = notificationManager.getNotificationChannel(channelId);

    notificationBuilder.setChannelId(channelId);

    // Play the alert tone when the device settings allow it
    if (alertTone != null) {
      AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      // A vibrate ringer fails both ringer branches, so no tone plays. A silent ringer plays only
      // when Do Not Disturb is in priority mode and the user lets this channel bypass it. A
      // channel the user lowered to low importance also skips the tone.
      if (notificationManager.areNotificationsEnabled() &&
          audioManager != null &&
          (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
              (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT &&
                  notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY &&
                  notificationChannel.canBypassDnd())) &&
          (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_DEFAULT ||
              notificationChannel.getImportance() == NotificationManager.IMPORTANCE_HIGH)) {
        AlertToneHelper.playAlertTone(mContext, AlertToneHelper.getIndexOfRawName(alertTone), 5);
      }
    }
    return notificationBuilder;
  }

  private void setUpIconColor(Notification.Builder notificationBuilder) {
    notificationBuilder.setColor(mContext.getResources().getColor(R.color.action_bar_background));
  }

  @Override
  public void onReceived() throws IPushNotification.InvalidNotificationException {
    if (!isNotification) {
      throw new IPushNotification.InvalidNotificationException("Not a notification");
    }

    super.onReceived();
  }
}
