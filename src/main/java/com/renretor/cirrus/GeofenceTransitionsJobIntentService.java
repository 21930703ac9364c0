/*
 * Processes geofence transition broadcasts as queued background work and keeps the set of
 * geofences the device is inside in location preferences. An error event may end monitoring; any
 * other event updates the stored comma-separated id set. Either way, a package-local broadcast
 * then tells listeners to reload. The preferences object is created lazily once per service
 * instance.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceTransitionsJobIntentService extends JobIntentService {
  /**
   * Unique job ID for this service.
   */
  private static final int JOB_ID = 1000;

  private static final Logger logger = LoggerFactory.getLogger(GeofenceTransitionsJobIntentService.class);

  private LocationPreferences_ locationPreferences;

  /**
   * All work for this service shares one job id, so queued intents are handled one after another.
   */
  protected static void enqueueWork(Context context, Intent intent) {
    enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
  }

  /**
   * Created on first use and reused for later work on the same service instance.
   */
  private LocationPreferences_ getLocationPreferences() {
    if (locationPreferences == null) {
      locationPreferences = new LocationPreferences_(this);
    }

    return locationPreferences;
  }

  @Override
  protected void onHandleWork(Intent intent) {
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
    final LocationPreferences_ locationPreferences = getLocationPreferences();

    if (geofencingEvent.hasError()) {
      // Only an unavailable-geofence error while monitoring is on clears the preferences and
      // notifies listeners. Any other error, or this one while not monitoring, is just logged.
      if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE &&
          locationPreferences.isMonitoring().get()) {
        logger.info("Previously monitoring and no longer have permission, we'll stop monitoring locations.");

        // stop monitoring area changes
        LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(
            this,
            locationPreferences,
            new LocationPreferencesChangeReceiver.UpdatePreferenceCallback() {
              @Override
              public void update(LocationPreferences_ locationPreferences_) {
                locationPreferences_.clear();
              }
            });

        // notify listeners of the change
        broadcastLocationPreferencesUpdated();
      } else {
        if (logger.isErrorEnabled()) {
          logger.error("Received geofencing error: " +
              geofencingEvent.getErrorCode() + " description: " +
              GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
        }
      }

      return;
    }

    // Get the transition type.
    int geofenceTransition = geofencingEvent.getGeofenceTransition();

    logger.info("geofenceTransition " + geofenceTransition);

    // Stored "a,b" followed by an exit from b leaves {a}, and blank storage starts from an empty
    // set. Because this is a HashSet, ids may be written back in a different order.
    Set<String> insideGeoFenceIds;
    String inIds = locationPreferences.insideGeoFenceIds().get();
    // the stored value may be blank
    if (StringUtils.isBlank(inIds)) {
      insideGeoFenceIds = new HashSet<>(0);
    } else {
      insideGeoFenceIds = new HashSet<>(Arrays.asList(inIds.split(",")));
    }

    // Transitions other than enter and exit leave the set unchanged but still rewrite the
    // preferences and broadcast.
    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
      List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

      for (Geofence g : triggeringGeofences) {
        String geofenceId = g.getRequestId();
        logger.info("Entered geofence/aoi " + geofenceId);

        insideGeoFenceIds.add(geofenceId);
      }
    } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

      for (Geofence g : triggeringGeofences) {
        String geofenceId = g.getRequestId();
        logger.info("Exited geofence/aoi " + geofenceId);

        insideGeoFenceIds.remove(geofenceId);
      }
    }

    // update the preferences with the list of geofences we are now in
    locationPreferences.edit()
        .insideGeoFenceIds().put(StringUtils.join(insideGeoFenceIds, ","))
        .lastReportedAccuracy().put((int) geofencingEvent.getTriggeringLocation().getAccuracy())
        .apply();

    // Sent after every non-error event, even when the set did not change. The accuracy written
    // just before is cast to int, so 12.7 becomes 12.
    broadcastLocationPreferencesUpdated();
  }

  /**
   * Limited to this package and to receivers holding the location-change permission.
   */
  private void broadcastLocationPreferencesUpdated() {
    // report the change to any listeners
    Intent intent = new Intent("com.renretor.cirrus.LOCATION_PREFERENCES_UPDATED");
    intent.setPackage(getPackageName());
    sendBroadcast(intent, "com.renretor.cirrus.permission.ON_LOCATION_CHANGE");
  }
}
