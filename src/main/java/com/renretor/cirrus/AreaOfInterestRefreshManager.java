package com.renretor.cirrus;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AreaOfInterestRefreshManager {
    private static final long CONNECTIVITY_EXPIRATION_RELOAD_MS = TimeUnit.HOURS.toMillis(8);
    private static final Logger logger = LoggerFactory.getLogger(AreaOfInterestRefreshManager.class);

    protected LocationPreferences_ locationPreferences;

    protected PermissionsPreferences_ permissionsPreferences;

    /** Check to see if there was a change to the permissions to our location and update or preference store
     * accordingly.
     *
     * @param allowLocation If true we have granted permission for our application to use and access location data.
     * @return True if we changed our permission to our location setting and false if we did not change it.
     */
    public boolean checkAndUpdateLocationPermission(boolean allowLocation) {
        // Read the old value before overwriting it. A missing preference counts as false, so a
        // first call with true reports a change.
        final boolean previousAllowLocation = permissionsPreferences
                .isLocationAccessAllowed().getOr(false);

        permissionsPreferences.isLocationAccessAllowed().put(allowLocation);

        // Return true if we had a change
        return previousAllowLocation != allowLocation ;
    }

    /**
     * This method is called when it is queried if we should perform an update of our location data.
     *
     * Logic which determines the need for a refresh is defined by this method.
     *
     * @return true if update is needed
     */
    public boolean isUpdateNeeded(boolean allowLocation) {
        // Short-circuits: when the timestamp is stale, the permission check does not run, so the
        // stored permission is not updated on that call.
        return tooOldTimeForRefresh() || checkAndUpdateLocationPermission(allowLocation);
    }

    /**
     * Stores the current time in the preference store.
     */
    public void updateMostRecentRefreshTimestamp() {

        // Get the current time
        final Date now = new Date();

        // Put into preferences
        locationPreferences.lastUpdateMs().put(now.getTime());
    }

    /**
     * Determines if last update was too long ago to request it again due to the connectivity timeout
     * as defined by CONNECTIVITY_EXPIRATION_RELOAD_MS
     *
     * @return True if the timeout data is expired, or if no timestamp was stored
     */
    public boolean tooOldTimeForRefresh() {

        // How long has it been since we got an update and stored it in preferences
        long diff;

        // Our current time
        Date now = new Date();

        // Get MS since we last updated and stored it in preferences
        long lastUpdateMS;
        lastUpdateMS = locationPreferences.lastUpdateMs().getOr(0L);
        // Negative while still fresh. Example: a last update 2 hours ago gives 2h - 8h = -6h, so
        // diff is -21600000 ms and the data is not expired.
        diff = now.getTime()-lastUpdateMS - CONNECTIVITY_EXPIRATION_RELOAD_MS;

        // Consider a missing timestamp as expired regardless of the time difference
        boolean isExpired = !(diff <= 0L && lastUpdateMS != 0L);

        logger.debug("tooOldTimeForRefresh() " + isExpired + " diff = " + diff);

        // return boolean value
        return isExpired;
    }

    /**
     * Clears the timestamp from the last time we got an update based on our location.
     *
     * This is advisable to do when we do a full refresh of data.
     */
    public void clearLastUpdateTimestamp() {

        // Storing 0 makes the next tooOldTimeForRefresh call return true whatever the clock says.
        logger.debug("clearLastUpdateTimestamp()");

        // Store the lastUpdate as 0
        locationPreferences.lastUpdateMs().put(0L);
    }

}
