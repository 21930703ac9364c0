/*
 * Collects device and app state for an about/diagnostics screen: whether push registration
 * identifiers are stored, whether location services are on, the location permission status and
 * location mode (both returned as string resource ids), and a multi-line debug text. The debug
 * text is assembled from the location preferences, the cached areas of interest and the active
 * tracking helper. The four protected fields are not set here, so they must be assigned, as the
 * subclass's init_ does, before any method that reads them is called.
 */
package com.renretor.cirrus;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutHelper {
    private static final Logger logger = LoggerFactory.getLogger(AboutHelper.class);

    protected LocationPreferences_ locationPreferences;

    protected AuthStore authStore;

    protected AreaOfInterestDB areaOfInterestDB;

    protected ActiveTrackingHelper activeTrackingHelper;

    public boolean arePushNotificationsEnabled() {
        // Push counts as enabled only when both the registration id and the user device id are
        // non-blank; one without the other reports false.
        return StringUtils.isNotBlank(authStore.getRegId()) && StringUtils.isNotBlank(authStore.getUserDeviceId());
    }

    public boolean isLocationEnabled(Activity activity) {
        try {
            // A LOCATION_MODE of 0 means off and any other mode counts as enabled; if the setting
            // is missing, the catch logs it and the method falls through to false.
            return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
        } catch (Settings.SettingNotFoundException e) {
            logger.error("Settings not found", e);
        }
        return false;
    }
    /**
     * Returns a string resource id, not a boolean. Fine location is checked first, and the
     * background permission only matters once fine location is granted, so a denied fine
     * permission never reaches the background check.
     */
    public int getBackgroundAccessToLocationValue(Activity activity) {
        int fineLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int backgroundLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if (backgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
                return R.string.about_activity_granted;
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                //This is the case where the user denies the permission by checking the box "never ask again"
                return R.string.about_activity_denied;
            } else {
                //Permission not available, you can request the permission
                return R.string.about_activity_not_available;
            }
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            //This is the case where the user denies the permission by checking the box "never ask again"
            return R.string.about_activity_denied;
        }
        //Permission not available, you can request the permission
        return R.string.about_activity_not_available;
    }

    public int getPhonesLocationMode(Activity activity) {
        // Starts at -1, which matches no case below, so a missing setting ends up reported as off.
        int locationMode = -1;
        try {
            locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            logger.error("Settings not found", e);
        }

        // LOCATION_MODE_OFF and any value not listed here fall through to the off string.
        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return R.string.about_activity_location_mode_high_accuracy;

            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                return R.string.about_activity_location_mode_battery_saving;

            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                return R.string.about_activity_location_mode_device_only;
        }

        return R.string.about_activity_location_mode_off;
    }

    public String getDebugString() {
        StringBuilder stringBuilder = new StringBuilder(512);
        append(stringBuilder, "Monitoring: ", locationPreferences.isMonitoring().get());
        append(stringBuilder, "Last Reported Accuracy: ", locationPreferences.lastReportedAccuracy().get());
        // A stored timestamp of 0 is read as never updated and shown as N/A instead of the 1970
        // epoch date.
        append(stringBuilder, "Last Update: ", locationPreferences.lastUpdateMs().get() == 0 ? "N/A" : new Date(locationPreferences.lastUpdateMs().get()));
        // Both geofence preferences hold comma-separated id strings, which aoiIdsToNames turns
        // into readable lines.
        append(stringBuilder, "Inside Areas of Interest:\n", aoiIdsToNames(locationPreferences.insideGeoFenceIds().get()));
        append(stringBuilder, "Monitored Areas of Interest:\n", aoiIdsToNames(locationPreferences.monitoringGeoFenceIds().get()));
        append(stringBuilder, "Tracking Events:\n", activeTrackingHelper.buildDebugInfo());

        return stringBuilder.toString();
    }

    /**
     * Each entry is followed by a blank line, so entries stay visually separated even when a value
     * spans several lines.
     */
    private void append(StringBuilder stringBuilder, String label, Object value) {
        stringBuilder.append(label);
        stringBuilder.append(value);
        stringBuilder.append("\n\n");
    }

    /**
     * Each id is matched against every cached area, so ids with no cached area are dropped
     * silently. An unnamed area is shown as its id plus coordinate 1 then coordinate 0, e.g. id b
     * with coordinates [-122.4, 37.7] gives "b (37.7,-122.4)".
     */
    private String aoiIdsToNames(String areaOfInterestIds) {
        List<AreaOfInterest> areasWithNames = areaOfInterestDB.getCachedAreasOfInterest();
        // An empty preference splits into a single empty id, which normally matches nothing and so
        // yields None.
        String[] areaOfInterestIdArray = areaOfInterestIds.split(",");

        List<String> nameList = new ArrayList<String>();
        for (String id : areaOfInterestIdArray) {
            for (AreaOfInterest areaOfInterest : areasWithNames) {
                if (StringUtils.equals(areaOfInterest.getId(), id)) {
                    if (StringUtils.isBlank(areaOfInterest.getName())) {
                        List<Float> coordinate = areaOfInterest.getGeometryValue().getGeometry().getCoordinates();
                        nameList.add(areaOfInterest.getId() + " (" + coordinate.get(1) + "," + coordinate.get(0) + ")");
                    } else {
                        nameList.add(areaOfInterest.getName());
                    }
                }
            }
        }

        String names = StringUtils.join(nameList, "\n");
        // When no id matched, the joined text is blank and None is shown instead.
        return StringUtils.isBlank(names) ? "None" : names;
    }
}
