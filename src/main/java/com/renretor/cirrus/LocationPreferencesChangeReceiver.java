package com.renretor.cirrus;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives LOCATION_PREFERENCES_UPDATED and sends the device's new presence to the backend; its
 * static helpers write the location preferences and send that broadcast when they changed.
 */
public class LocationPreferencesChangeReceiver extends BroadcastReceiver {

    public static final String LOCATION_PREFERENCES_UPDATED = "com.renretor.cirrus.LOCATION_PREFERENCES_UPDATED";
    private static final String ON_LOCATION_CHANGE_PERMISSION = "com.renretor.cirrus.permission.ON_LOCATION_CHANGE";

    private static final Logger logger = LoggerFactory.getLogger(LocationPreferencesChangeReceiver.class);

    public interface UpdatePreferenceCallback {
        void update(LocationPreferences_ locationPreferences);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LOCATION_PREFERENCES_UPDATED.equals(intent.getAction())
                && AuthStore_.getInstance_(context).isRegisteredAndValid()) {
            logger.info("Location preferences changed, updating the user device");
            UserDeviceRegistrationHelper_.getInstance_(context).saveOrUpdateUserDevice();
        }
    }

    /**
     * Fine location, and background location where the OS has that permission.
     */
    public static boolean locationPermissionsGranted(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fine && background;
    }

    /**
     * Runs the callback and, when the monitoring flag or the inside or monitored ids changed, tells
     * the app's receivers.
     */
    public static void updateLocationPreferencesNotifyingChanges(Context context, LocationPreferences_ locationPreferences, UpdatePreferenceCallback callback) {
        String before = snapshot(locationPreferences);
        callback.update(locationPreferences);
        if (!before.equals(snapshot(locationPreferences))) {
            Intent intent = new Intent(LOCATION_PREFERENCES_UPDATED);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, ON_LOCATION_CHANGE_PERMISSION);
        }
    }

    private static String snapshot(LocationPreferences_ locationPreferences) {
        return locationPreferences.isMonitoring().get() + "|" + locationPreferences.insideGeoFenceIds().get()
                + "|" + locationPreferences.monitoringGeoFenceIds().get();
    }
}
