/*
 * Application entry point. It configures logging first, initializes the native library loader,
 * creates the low-importance service notification channel and attaches a process lifecycle
 * observer. It supplies the React Native host with developer support off and the app's own package
 * appended to the autolinked list. It builds a CustomPushNotification for each push. A static
 * debug-mode flag is cached in memory and stored in a private SharedPreferences file.
 */
package com.renretor.cirrus;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.AppLifecycleFacadeHolder;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.wix.reactnativenotifications.core.notification.INotificationsApplication;
import com.wix.reactnativenotifications.core.notification.IPushNotification;

import java.util.List;

public class MainApplication extends Application implements ReactApplication, INotificationsApplication {


  /**
   * Only SERVICE_CHANNEL_ID is created in onCreate below; NOTIFICATION_CHANNEL_ID is only declared
   * here.
   */
  public static final String SERVICE_CHANNEL_ID = "icmobile_channel_01";
  public static final String NOTIFICATION_CHANNEL_NAME = "InformaCast";
  public static final String NOTIFICATION_CHANNEL_ID = "icmobile_channel_02";

  private static final String DEBUG_PREFERENCES_NAME = "debugPreferences";
  private static final String DEBUG_MODE_PREF_KEY = "debugMode";
  private static SharedPreferences debugPreferences;
  private static boolean DEBUG_MODE;

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Autolinked packages come first; ICMPackage is appended after them.
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new ICMPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    // Runs before super.onCreate, so logback is configured before the rest of startup logs
    // anything.
    Logging.configureLogging(this);
    super.onCreate();
    SoLoader.init(/* context= */ this, /* native exopackage */ false);
    // The channel of the app's own notifications, such as the location-needed one.
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(SERVICE_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
    // Observe the application's process lifecycle
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifecycleObserver());
  }

  @NonNull
  @Override
  public IPushNotification getPushNotification(@NonNull Context context, @NonNull Bundle bundle,
                                               @NonNull AppLifecycleFacade defaultFacade, @NonNull AppLaunchHelper defaultAppLaunchHelper) {
    // The defaultFacade and defaultAppLaunchHelper parameters are not used. The holder's current
    // facade and new helper objects are passed instead.
    return new CustomPushNotification(
        context,
        bundle,
        AppLifecycleFacadeHolder.get(),
        new AppLaunchHelper(),
        new JsIOHelper()
    );
  }

  /**
   * The first call with a non-null context loads the stored flag (default false) and caches both
   * the preferences and the value. Later calls return the cache. A call with a null context before
   * any load returns false.
   */
  public static boolean isDebugMode(@Nullable Context context) {
    if (debugPreferences == null && context != null) {
      debugPreferences = context.getSharedPreferences(DEBUG_PREFERENCES_NAME, Context.MODE_PRIVATE);
      DEBUG_MODE = debugPreferences.getBoolean(DEBUG_MODE_PREF_KEY, false);
    }

    return DEBUG_MODE;
  }

  /**
   * apply writes asynchronously while the in-memory flag changes at once, so isDebugMode sees the
   * new value immediately. A null context changes nothing, including the cached flag.
   */
  public static void setDebugMode(@Nullable Context context, boolean debugMode) {
    if (context != null) {
      if (debugPreferences == null) {
        debugPreferences = context.getSharedPreferences(DEBUG_PREFERENCES_NAME, Context.MODE_PRIVATE);
      }
      debugPreferences.edit().putBoolean(DEBUG_MODE_PREF_KEY, debugMode).apply();
      DEBUG_MODE = debugMode;
    }
  }

}
