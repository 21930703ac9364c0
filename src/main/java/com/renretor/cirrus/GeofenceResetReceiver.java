/*
 * Handles device reboot and app update by rescheduling the periodic refresh job. The base
 * onReceive does nothing. A subclass fills the fields and dispatches to rebootComplete or
 * packageUpdated by intent action.
 */
package com.renretor.cirrus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeofenceResetReceiver extends BroadcastReceiver {

  private static final Logger logger = LoggerFactory.getLogger(GeofenceResetReceiver.class);

  protected LocationPreferences_ locationPreferences;

  protected AuthStore authStore;

  protected AreaOfInterestManagementService areaOfInterestManagementService;

  AreaOfInterestRefreshManager areaOfInterestRefreshManager;

  @Override
  public void onReceive(Context context, Intent intent) {}

  /**
   * Only for a signed-in user are the location preferences cleared, through the helper that
   * notifies listeners, and the area-of-interest timestamp reset. The refresh job is scheduled
   * either way.
   */
  protected void rebootComplete(final Context context) {
    logger.info("Device boot complete, clearing location preferences and scheduling job for data synchronization");

    if (authStore.isAuthorized()) {
      // reset the location preferences
      LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(
          context,
          locationPreferences,
          new LocationPreferencesChangeReceiver.UpdatePreferenceCallback() {
            @Override
            public void update(LocationPreferences_ locationPreferences_) {
              locationPreferences_.clear();
            }
          });

      // also, clear the AreasOfInterest last update timestamp
      areaOfInterestRefreshManager.clearLastUpdateTimestamp();
    } else {
      logger.info("No geofence updates necessary as we are signed out.");
    }

    // make sure the periodic refresh job is scheduled after boot
    PeriodicRefreshService.scheduleJob(context, true);
  }

  /**
   * Unlike reboot, this leaves the preferences and the timestamp untouched and only schedules the
   * job.
   */
  protected void packageUpdated(final Context context) {
    logger.info("Package has been replaced, scheduling job for data synchronization");
    PeriodicRefreshService.scheduleJob(context, true);
  }

}
