/*
 * Hosts the React Native root component and adds native location handling. onCreate builds helpers
 * and preference stores, registers receivers for provider changes and high-accuracy requests, and
 * asks for one high-accuracy location reading. onDestroy unregisters both receivers and removes
 * the location callback. For an authorized user, a provider change either queues a background AoI
 * refresh or clears the location preferences; a refresh that misses the cache asks for another
 * reading. A high-accuracy request shows an alert once per stored flag. Accepting it connects the
 * Google API client, which then asks the system to raise location settings.
 */
package com.renretor.cirrus;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends ReactActivity {
    /**
     * Inner, non-static receiver tied to the enclosing activity. On receipt it passes the
     * activity's own getIntent(), not the broadcast intent, to onNotificationReceived. That
     * cancels the location-needed notification. It then sets result data "success" for the sender
     * of an ordered broadcast.
     */
    public class OnNotificationReceiver extends BroadcastReceiver {

        public static final String ON_NOTIFICATION = "com.renretor.cirrus.ON_NOTIFICATION";

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity activity = MainActivity.this;
            activity.onNotificationReceived(activity.getIntent());
            setResultData("success");
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
    /**
     * A location reading is requested with a 10000 ms interval. It may arrive as often as every
     * 5000 ms (integer half of 10000), and the request expires after 60000 ms.
     */
    private static final int UPDATE_INTERVAL_MILLISECONDS = (int)TimeUnit.SECONDS.toMillis(10);
    private static final long FASTEST_UPDATE_INTERVAL_MILLISECONDS = UPDATE_INTERVAL_MILLISECONDS / 2;
    private static final int EXPIRATION_DURATION_MILLIS = (int)TimeUnit.SECONDS.toMillis(60);

    @Override
    protected String getMainComponentName() {
        return "cirrus";
    }

    protected NotificationManager notificationManager;
    protected AreaOfInterestManagementService areaOfInterestManagementService;
    protected AuthStore authStore;
    protected ActiveTrackingHelper activeTrackingHelper;
    protected LocationPreferences_ locationPreferences;
    protected PermissionsPreferences_ permissionsPreferences;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These dependencies need the activity as context and are set before the receivers
        // register. The handlers of both receivers read authStore, locationPreferences,
        // permissionsPreferences and activeTrackingHelper.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(this);
        authStore = AuthStore_.getInstance_(this);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(this);
        locationPreferences = new LocationPreferences_(this);
        permissionsPreferences = new PermissionsPreferences_(this);

        // Both actions route to GPSOrLocationProviderStateChanged.
        GPSOrLocationProviderStateChangedReceiverIntentFilter.addAction("android.location.GPS_ENABLED_CHANGE");
        GPSOrLocationProviderStateChangedReceiverIntentFilter.addAction("android.location.PROVIDERS_CHANGED");

        // This action is a bare string, so senders must broadcast exactly this text to reach
        // onEnableHighAccuracy.
        onEnableHighAccuracyReceiverIntentFilter.addAction("AreaOfInterestManagementServiceImpl.ENABLE_HIGH_ACCURACY_REQUEST_ACTION");

        // On API 33 and up, the receivers carry an export flag. The provider-change receiver is
        // exported so system broadcasts reach it; the high-accuracy receiver accepts only this
        // app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(GPSOrLocationProviderStateChangedReceiver, GPSOrLocationProviderStateChangedReceiverIntentFilter, Context.RECEIVER_EXPORTED);
            registerReceiver(onEnableHighAccuracyReceiver, onEnableHighAccuracyReceiverIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(GPSOrLocationProviderStateChangedReceiver, GPSOrLocationProviderStateChangedReceiverIntentFilter);
            registerReceiver(onEnableHighAccuracyReceiver, onEnableHighAccuracyReceiverIntentFilter);
        }

        super.onCreate(null);

        // Returns without requesting anything when location services, permissions or the
        // application context are missing.
        refreshCurrentLocationIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activeTrackingHelper holds this activity only between onResume and onPause, which clears
        // it again.
        activeTrackingHelper.setParentActivity(this);
        activeTrackingHelper.ensureLocationServices(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activeTrackingHelper.setParentActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the two registerReceiver calls in onCreate.
        unregisterReceiver(GPSOrLocationProviderStateChangedReceiver);
        unregisterReceiver(onEnableHighAccuracyReceiver);
        try {
            // The client is non-null only if refreshCurrentLocationIfNeeded passed its checks at
            // least once. Activities that never requested a reading skip the removal.
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        }
        catch (SecurityException e) {
            // A revoked permission is logged as a warning; any other failure as an error. Neither
            // stops onDestroy from reaching super.onDestroy.
            logger.warn("Unable to remove callback for location updates: " + e);
        }
        catch (Exception e2) {
            logger.error("Unable to remove callback for location updates: " + e2);
        }
        super.onDestroy();
    }

    protected void refreshAoIsOnBackgroundThread(final boolean allowCachedAoIs, final boolean forcedReset) {
        // Task id AOI_REFRESH lets GPSOrLocationProviderStateChanged cancel pending refreshes. The
        // 5000 ms delay postpones each run. The serial group CONDITIONALLY_SERIALIZE_REFRESH makes
        // refreshes in that group run one after another rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("AOI_REFRESH", 5000L, "CONDITIONALLY_SERIALIZE_REFRESH") {
                @Override
                public void execute() {
                    try {
                        AreaOfInterestManagementService.AreaOfInterestRefreshStatus status = MainActivity.this.areaOfInterestManagementService.refreshRemoteAreasOfInterest(allowCachedAoIs, forcedReset, false);
                        // Only a status that is not a cache hit triggers a new location reading. A
                        // null status triggers nothing.
                        if (status != null && !status.isCacheHit()) {
                            MainActivity.this.refreshCurrentLocationIfNeeded();
                        }
                    } catch (Throwable e) {
                        // Any Throwable, Errors included, goes to the default uncaught handler
                        // from this worker thread. It is handled as an uncaught crash on this
                        // thread would be.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    /**
     * Requests one high-accuracy location reading. Its only effect is a log line with the last
     * location.
     */
    private void refreshCurrentLocationIfNeeded() {
        Context context = getApplicationContext();
        // Both permission checks need a context, so nothing is requested without one.
        if (context == null) {
            return;
        }

        if (PeriodicRefreshService.locationServicesEnabledAndHaveCorrectPermissions(context)
            && LocationPreferencesChangeReceiver.locationPermissionsGranted(context)) {
            // Client and callback are created once and reused by later calls, including those from
            // non-cached AoI refreshes. That single callback is the one onDestroy removes.
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult != null) {
                            logger.info("Current location: " + locationResult.getLastLocation());
                        }
                    }
                };
            }
            try {
                // setNumUpdates(1) ends the request after one result. The 60000 ms expiration ends
                // it if no reading arrives.
                LocationRequest locationRequest = new LocationRequest()
                        .setFastestInterval(FASTEST_UPDATE_INTERVAL_MILLISECONDS)
                        .setInterval(UPDATE_INTERVAL_MILLISECONDS)
                        .setNumUpdates(1)
                        .setExpirationDuration(EXPIRATION_DURATION_MILLIS)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // Results are delivered on the main looper, so onLocationResult runs on the UI
                // thread even when this is called from a background refresh task.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
            catch (SecurityException e) {
                logger.warn("Unable to add callback for location updates: " + e);
            }
            catch (Exception e2) {
                logger.error("Unable to add callback for location updates: " + e2);
            }
        }
    }

    /**
     * Acts only when authorized. If services and permissions are available and monitoring is off,
     * it cancels pending AOI_REFRESH tasks without interrupting a running one, then queues a
     * refresh that allows cached AoIs. If they are gone while monitoring is on, it clears all
     * location preferences through the change-notifying helper. activeTrackingHelper is notified
     * in every authorized case, including when neither branch ran.
     */
    protected void GPSOrLocationProviderStateChanged(Context context, Intent intent) {
        logger.info("GPS state has changed: " + intent.getAction());

        if (authStore.isAuthorized()) {
            if (PeriodicRefreshService.locationServicesEnabledAndHaveCorrectPermissions(context)) {
                if (!this.locationPreferences.isMonitoring().get()) {
                    logger.info("We were not previously monitoring, refresh our AoI's and start monitoring");
                    BackgroundExecutor.cancelAll("AOI_REFRESH", false);
                    this.refreshAoIsOnBackgroundThread(true, false);
                }
            } else if (this.locationPreferences.isMonitoring().get()) {
                logger.info("We were previously monitoring and no longer have permissions, stop monitoring locations.");
                LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(context, this.locationPreferences, new LocationPreferencesChangeReceiver.UpdatePreferenceCallback() {
                    public void update(LocationPreferences_ locationPreferences) {
                        locationPreferences.clear();
                    }
                });
            }

            activeTrackingHelper.locationPreferencesChanged();

        } else {
            logger.info("We aren't logged in so nothing to do");
        }
    }

    /**
     * Cancels the notification NotificationSenderBroadcastReceiver posts, matched by
     * LOCATION_NEEDED_NOTIFICATION_ID. The intent argument is not read.
     */
    protected void onNotificationReceived(Intent intent) {
        notificationManager.cancel(NotificationSenderBroadcastReceiver.LOCATION_NEEDED_NOTIFICATION_ID);
    }

    /**
     * Asks the settings client whether current device settings satisfy a high-accuracy request. If
     * not, and the settings can be changed, the system resolution dialog is started.
     */
    private void presentSystemPromptToEnableHighAccuracyLocationSettings() {
        logger.info("Preparing to prompt user to enable high accuracy location settings.");
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        final MainActivity activityBeingResumed = this;
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient
            .checkLocationSettings(builder.build())
            .addOnCompleteListener(task -> {
                try {
                    // getResult rethrows a failed check as ApiException, which carries the status
                    // code to the switch below. Success only logs which location sources are
                    // usable.
                    LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
                    if (locationSettingsResponse != null) {
                        LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();
                        if (logger.isInfoEnabled()) {
                            logger.info("Have high accuracy location: " + locationSettingsStates.isLocationUsable() + " and GPS: " + locationSettingsStates.isGpsUsable());
                        }
                    }
                } catch(ApiException exception) {
                    // Status codes other than these two end here with no action or log.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            logger.info("Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.");
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed by showing
                            // the user a dialog.
                            logger.info("Need to present user with dialog. Starting resolution for result.");
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The user's choice returns to this activity's activity-result
                                // callback with ENABLE_HIGH_ACCURACY_REQUEST_CODE as the request
                                // code.
                                resolvable.startResolutionForResult(activityBeingResumed, AreaOfInterestManagementServiceImpl.ENABLE_HIGH_ACCURACY_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                logger.error("Failed to show location settings change dialog", e);
                            } catch (ClassCastException ex) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                }
            });
    }

    /**
     * Builds and shows a dialog, so it must run on the main thread. OK starts the Google API
     * connection; No only logs an error.
     */
    private void presentAlertPromptToEnableHighAccuracyLocationSettingsInternal() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_enable_location_services_title)
                .setMessage(R.string.permission_enable_location_services_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> connectToGoogleApi(this))
                .setNegativeButton(android.R.string.no, (dialog, which) ->
                        logger.error("User declined to enable higher GPS accuracy. We'll never ask again."))
                .show();
    }

    /**
     * Compares threads to decide. Off the main thread it posts this same method to the UI thread
     * with no delay, where the check then passes and the dialog is shown.
     */
    protected void presentAlertPromptToEnableHighAccuracyLocationSettings() {
        Thread currentThread = Thread.currentThread();
        Thread mainThread = getMainLooper().getThread();
        if (currentThread == mainThread) {
            presentAlertPromptToEnableHighAccuracyLocationSettingsInternal();
        } else {
            UiThreadExecutor.runTask("", this::presentAlertPromptToEnableHighAccuracyLocationSettings, 0L);
        }
    }

    protected void connectToGoogleApi(final Context context) {
        // Connects on a background thread. On success, didConnect shows the system settings
        // prompt; on failure, only an error is logged. Exceptions thrown while connecting go to
        // the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    try {
                        GoogleAPIManager.connectToGoogleApiWithCallback(context, new GoogleAPIManager.GoogleApiConnectCallback() {
                            @Override
                            public void didConnect(GoogleApiClient googleApiClient) {
                                MainActivity.this.presentSystemPromptToEnableHighAccuracyLocationSettings();
                            }

                            @Override
                            public void connectFailed() {
                                logger.error("Failed to connect to Google API client to prompt to enable high GPS accuracy.");
                            }
                        });
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    /**
     * Field initializers run at construction, before onCreate, so onCreate can add actions and
     * register these receivers.
     */
    private final IntentFilter GPSOrLocationProviderStateChangedReceiverIntentFilter = new IntentFilter();

    private final BroadcastReceiver GPSOrLocationProviderStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.GPSOrLocationProviderStateChanged(context, intent);
        }
    };


    private final IntentFilter onEnableHighAccuracyReceiverIntentFilter = new IntentFilter();
    protected void onEnableHighAccuracy() {
        // The stored flag defaults to true and is set to false before the alert appears. Every
        // later request only logs, whatever the user chose or even if the alert was dismissed.
        if (permissionsPreferences.firstEnableHighAccuracyAttempt().getOr(true)) {
            permissionsPreferences.firstEnableHighAccuracyAttempt().put(false);
            this.presentAlertPromptToEnableHighAccuracyLocationSettings();
        } else {
            logger.info("GPS does not have the correct permissions and user has ignored first warning. Doing nothing.");
        }
    }

    private final BroadcastReceiver onEnableHighAccuracyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.onEnableHighAccuracy();
        }
    };
}
