/*
 * Keeps the device's registered geofences in step with a list of areas of interest that comes
 * either from a REST fetch or from a silent-push string. Both entry points hand the list to
 * resetMonitoredGeofences. It compares the list with the cached list and with the monitored IDs
 * kept in location preferences, replaces the cache, removes dropped geofences, then registers the
 * full desired list. Registration needs location permission. Without it the user may be shown a
 * one-time dialog followed by a permission request, or a broadcast is sent when no activity is
 * available. The comma-joined ID strings in location preferences are the shared record of what is
 * monitored and what the device is inside; stopMonitoringLocations clears them after removing the
 * monitored geofences.
 */
package com.renretor.cirrus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.rest.spring.annotations.RestService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

@EBean
public class AreaOfInterestManagementServiceImpl implements AreaOfInterestManagementService {

    /**
     * Action of the broadcast sent when adding geofences fails with GEOFENCE_NOT_AVAILABLE; it is
     * limited to this app's package but carries no receiver permission.
     */
    public static final String ENABLE_HIGH_ACCURACY_REQUEST_ACTION = "AreaOfInterestManagementServiceImpl.ENABLE_HIGH_ACCURACY_REQUEST_ACTION";
    public static final int ENABLE_HIGH_ACCURACY_REQUEST_CODE = 1000;
    /**
     * Lets location services delay geofence alerts by up to 1000*60*60*2 = 7,200,000 ms, that is
     * two hours, in exchange for lower power use.
     */
    private static final int GEOFENCE_RESPONSIVENESS_MILLIS = 1000 * 60 * 60 * 2;

    private static final Logger logger = LoggerFactory.getLogger(AreaOfInterestManagementServiceImpl.class);

    @RestService
    protected AreaOfInterestRESTService areaOfInterestRESTService;

    @Pref
    protected LocationPreferences_ locationPreferences;

    @Pref
    protected PermissionsPreferences_ permissionsPreferences;

    @Bean
    protected AuthInterceptor authInterceptor;

    @Bean
    protected ActiveTrackingHelper activeTrackingHelper;

    @Bean
    protected AuthStore authStore;

    @Bean
    protected AreaOfInterestDB areaOfInterestDB;

    @Bean
    AreaOfInterestRefreshManager areaOfInterestRefreshManager;

    @RootContext
    protected Context context;

    /**
     * Strong reference to the API URL listener returned by the auth store, held for the life of
     * this bean.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener apiPrefChangeListener;

    /**
     * Runs once every dependency is set and must finish before any REST call, because it installs
     * the HTTP request factory, the interceptor and the error handler on the service's template.
     */
    @AfterInject
    protected void init() {
        areaOfInterestRESTService.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        areaOfInterestRESTService.getRestTemplate().setInterceptors(Collections.singletonList(authInterceptor));
        areaOfInterestRESTService.getRestTemplate().setErrorHandler(new RestTemplateResponseErrorHandler(authStore, this, activeTrackingHelper));
        // Re-points the REST service whenever the stored API URL changes; the lambda reads the URL
        // back from the auth store rather than using its argument.
        apiPrefChangeListener = authStore.subscribeToApiUrlChanges(apiUrl -> areaOfInterestRESTService.setRootUrl(authStore.getApiUrl()));
    }

    /**
     * Returns the lowercase hex MD5 of the message bytes in the platform default charset. It pads
     * to 32 digits because BigInteger drops leading zeros: a digest starting with byte 0x0a gives
     * 31 hex digits and gains one leading '0'. It returns null if MD5 is unavailable.
     */
    private static String MD5(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(message.getBytes());
            return StringUtils.leftPad(new BigInteger(1, digest.digest()).toString(16), 32, "0");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to hash string", e);
            return null;
        }
    }

    /**
     * Sorts the given list in place by ID, so the caller's list is reordered, then hashes the
     * concatenated checksumString of each AoI; the sort makes the result independent of the order
     * the cache returns.
     */
    private static String computeChecksumOfAreasOfInterest(List<AreaOfInterest> areasOfInterest) {
        areasOfInterest.sort(Comparator.comparing(AreaOfInterest::getId));
        StringBuilder hashString = new StringBuilder();
        for (AreaOfInterest areaOfInterest : areasOfInterest) {
            hashString.append(areaOfInterest.checksumString());
        }
        return MD5(hashString.toString());
    }

    /**
     * Registers new areas of interest along with AoIs we should continue to monitor and unregisters old AoIs.
     * <p>
     * If we have location permissions, we register those AoIs as geofences, else we prompt the user to
     * grant location permissions.
     * </p>
     *
     * @param desiredAoIs areas of interest that should be monitored.
     * @param suppressPrompt Suppress prompting the user to quickly turn on permissions.
     */
    private void resetMonitoredGeofences(List<AreaOfInterest> desiredAoIs, boolean suppressPrompt) {
        // Snapshot of the IDs stored as monitored before anything changes; both passes below and
        // registerNewGeofences work from this pre-reset view.
        Set<String> currentlyMonitoredAoIs = getCurrentlyMonitoredAoIs();
        List<AreaOfInterest> cachedAois = areaOfInterestDB.getCachedAreasOfInterest();
        List<String> aoIdsToUnregister = new ArrayList<>();
        // Holds the ID of every desired AoI, whether monitored yet or not, and is used to tell
        // which monitored cached AoIs are no longer wanted.
        Set<String> alreadyMonitoredAoIs = areasOfInterestToIds(desiredAoIs);
        Set<String> aoIdsWithAttributeChanges = new HashSet<>();

        // Unregister candidates are the old cache intersected with the monitored IDs, minus
        // anything still desired. Example: monitored {A,B}, cached [A,B], desired [B,C] gives [A].
        for (AreaOfInterest aoi : cachedAois) {
            if (currentlyMonitoredAoIs.contains(aoi.getId()) && !alreadyMonitoredAoIs.contains(aoi.getId())) {
                // We were monitoring this but the backend hasn't asked us to continue to monitor it.
                aoIdsToUnregister.add(aoi.getId());
            }
        }

        // Marks monitored AoIs whose cached copy differs, by equals, from the incoming one.
        for (AreaOfInterest aoi : desiredAoIs) {
            if (currentlyMonitoredAoIs.contains(aoi.getId())) {
                // We were/are already monitoring this geofence.
                for (AreaOfInterest cachedAoi : cachedAois) {
                    if (StringUtils.equals(cachedAoi.getId(), aoi.getId())
                            && !cachedAoi.equals(aoi)) {
                        // Attributes have changed.
                        aoIdsWithAttributeChanges.add(aoi.getId());
                    }
                }
            }
        }

        // The cache is replaced before any geofence changes, so it holds the desired list even if
        // removal or registration later fails; the cachedAois snapshot keeps the old view for the
        // comparisons above.
        areaOfInterestDB.resetAreasOfInterest(desiredAoIs);

        logger.info("Resetting currently monitored geofences...");

        // With nothing to remove, registration runs at once. Otherwise it waits for removal to
        // succeed, and a failed removal is only logged, leaving registration and the preferences
        // untouched.
        if (currentlyMonitoredAoIs.isEmpty() || aoIdsToUnregister.isEmpty()) {
            logger.info("Not currently monitoring any geofences or there were no geofences to remove, register new geofences...");
            registerNewGeofences(currentlyMonitoredAoIs, aoIdsToUnregister, desiredAoIs, aoIdsWithAttributeChanges, suppressPrompt);
        }
        else {
            logger.info("Preparing to unregister the following geofences: " + aoIdsToUnregister);
            LocationServices.getGeofencingClient(context)
                    .removeGeofences(aoIdsToUnregister)
                    .addOnSuccessListener(aVoid -> {
                        logger.info("Unregistration was a success.");
                        registerNewGeofences(currentlyMonitoredAoIs, aoIdsToUnregister, desiredAoIs, aoIdsWithAttributeChanges, suppressPrompt);
                    })
                    .addOnFailureListener(this::logGeofenceRemovalError);
        }
    }

    /**
     * Prunes unregistered IDs from the stored preference sets, then registers the desired AoIs if
     * permission is held, or may prompt. Continuing the example: inside {A,B} becomes {B} and
     * monitoring {A,B} becomes {B}; B and C join the monitored set only after the add succeeds.
     */
    private void registerNewGeofences(Set<String> currentlyMonitoredAoIs, List<String> aoIdsToUnregister, List<AreaOfInterest> desiredAoIs, Set<String> aoIdsWithAttributeChanges, boolean suppressPrompt) {
        Set<String> currentlyInsideAoIs = getCurrentlyInsideAoIs();
        Set<String> aoIdsToMonitor = new HashSet<>(currentlyMonitoredAoIs);

        aoIdsToUnregister.forEach(currentlyInsideAoIs::remove);
        currentlyInsideAoIs.forEach(aoIdsWithAttributeChanges::remove);
        aoIdsToUnregister.forEach(aoIdsToMonitor::remove);

        // Writes both sets back as comma-joined strings through the receiver helper, the same path
        // every location preference write in this class uses.
        LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(context, locationPreferences, lp ->
                lp.edit().insideGeoFenceIds()
                        .put(StringUtils.join(currentlyInsideAoIs, ","))
                        .monitoringGeoFenceIds().put(StringUtils.join(aoIdsToMonitor, ","))
                        .apply()
        );

        // Without permission and with suppressPrompt set, nothing more happens: the cache and
        // preferences are updated but no geofence is added.
        if (LocationPreferencesChangeReceiver.locationPermissionsGranted(context)) {
            registerNewGeofences(desiredAoIs, aoIdsToMonitor);
        }
        else if (!suppressPrompt) {
            // Prompt the user to change the settings.
            // If the user has denied this prompt already, don't bother prompting again.
            if (permissionsPreferences.firstLocationAccessAttempt().getOr(true)) {
                // The flag is cleared before the dialog is shown, so the dialog appears at most
                // once while this stored value stays false, whatever the user answers.
                permissionsPreferences.edit().firstLocationAccessAttempt().put(false).apply();

                promptUserToEnableGrantPermissions(desiredAoIs, aoIdsToMonitor);
            }
            else {
                logger.info("Not prompting user for location access again for AOIs as they denied the first prompt.");
            }
        }
    }

    /**
     * Requests location permissions with Dexter from the current activity, or broadcasts a
     * location-needed event when there is none. On Android 11 and above without fine location, it
     * takes two rounds: fine location alone first, then on grant it calls itself again, finds fine
     * granted, and asks for background plus fine.
     */
    @UiThread
    protected void promptUserToEnableGrantPermissionsInternal(List<AreaOfInterest> desiredAoIs, Set<String> currentlyMonitoredAoIs) {
        Activity activity = getActivity();
        if (activity == null) {
            Intent rebootIntent = new Intent("com.renretor.cirrus.ON_LOCATION_NEEDED_ACTION");
            rebootIntent.setPackage(context.getPackageName());
            // The second argument limits delivery to receivers holding that permission, and
            // setPackage keeps the broadcast inside this app.
            context.sendBroadcast(rebootIntent, "com.renretor.cirrus.ON_NOTIFICATION");
            return;
        }

        // From Android 11 the system ignores background location requested together with
        // foreground location: fine location is asked for first, and background once it is granted.
        boolean foregroundFirst = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        List<String> permissions = foregroundFirst ? Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION) : Arrays.asList(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        );

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A full grant after the foreground-only round goes back for background
                        // location; a full grant otherwise registers geofences; any denial stops
                        // all monitoring.
                        if (report.areAllPermissionsGranted() && foregroundFirst) {
                            promptUserToEnableGrantPermissionsInternal(desiredAoIs, currentlyMonitoredAoIs);
                        } else if (report.areAllPermissionsGranted()) {
                            registerNewGeofences(desiredAoIs, currentlyMonitoredAoIs);
                        } else if (!report.getDeniedPermissionResponses().isEmpty()) {
                            logger.info("We don't have location permissions to register new geofences");

                            stopMonitoringLocations();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system dialog without showing a rationale.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(error -> logger.error("Permissions error: " + error))
                .check();
    }

    /**
     * Shows an explanation dialog first. OK leads to the permission request, while Cancel only
     * closes the dialog; because the first-attempt flag is already false, no later call through
     * registerNewGeofences prompts again.
     */
    @UiThread
    protected void promptUserToEnableGrantPermissions(List<AreaOfInterest> desiredAoIs, Set<String> currentlyMonitoredAoIs) {
        Activity activity = getActivity();
        if (activity == null) {
            // Without a foreground activity no dialog can be shown, so a broadcast restricted to
            // this package and to receivers holding the notification permission asks other app
            // code to handle it.
            Intent rebootIntent = new Intent("com.renretor.cirrus.ON_LOCATION_NEEDED_ACTION");
            rebootIntent.setPackage(context.getPackageName());
            context.sendBroadcast(rebootIntent, "com.renretor.cirrus.ON_NOTIFICATION");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Your organization has configured notifications that you'll receive if you enter a " +
                "specific area. In order for these notifications to work as intended, you must enable Location " +
                "Services and allow InformaCast to know your location at all times, including while it is running " +
                "in the background.")
                .setPositiveButton("OK", (dialog, id) -> {
                    dialog.dismiss();

                    promptUserToEnableGrantPermissionsInternal(desiredAoIs, currentlyMonitoredAoIs);
                })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adds a geofence for every given AoI, including ones already monitored, all sharing one
     * PendingIntent. Location services replace an existing geofence with the same request ID, so
     * re-adding applies changed attributes. On success the added IDs are merged into the monitored
     * set and monitoring is flagged on.
     */
    @Background
    protected void registerNewGeofences(List<AreaOfInterest> areasOfInterestToAdd, Set<String> currentlyMonitoredAoIs) {
        logger.info("Preparing to register new geofences...");
        try {
            LocationServices.getGeofencingClient(context)
                    .addGeofences(getGeofenceRequest(areasOfInterestToAdd), getGeofencePendingIntent())
                    .addOnSuccessListener(aVoid -> {
                        if (logger.isInfoEnabled()) {
                            logger.info("Successfully registered new " + areasOfInterestToAdd.size() + " geofences.");
                        }

                        // Merging rather than replacing keeps IDs monitored before this call; in
                        // the example, {B} plus B and C gives {B,C}.
                        Set<String> monitoringIds = new HashSet<>(currentlyMonitoredAoIs);
                        for (AreaOfInterest aoi : areasOfInterestToAdd) {
                            monitoringIds.add(aoi.getId());
                        }

                        LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(context, locationPreferences, lp ->
                                lp.edit().isMonitoring().put(true)
                                        .monitoringGeoFenceIds().put(StringUtils.join(monitoringIds, ","))
                                        .apply()
                        );
                    })
                    .addOnFailureListener(e -> {
                        logger.error("Failed to add new geofences " + e.getMessage());

                        // Geofencing is not available, e.g. HIGH ACCURACY location mode is turned off.
                        if (e instanceof ApiException &&
                                ((ApiException) e).getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {

                            logger.error("Geofencing is not available. Maybe phone's location settings mode is 'Device GPS only' or Location Services are just off.");
                            logger.info("Sending a broadcast to attempt to show enable location prompt");

                            Intent rebootIntent = new Intent(ENABLE_HIGH_ACCURACY_REQUEST_ACTION);
                            rebootIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(rebootIntent);
                        }
                    });
        }
        catch (SecurityException e) {
            logger.error("Should never happen, got security exception trying to add geofences", e);
        }
        catch (Exception e) {
            logger.error("General exception trying to add geofences", e);
        }
    }

    /**
     * Only a ReactApplicationContext can supply an activity, and its current activity may itself
     * be null; any other context yields null, which sends callers down the broadcast path.
     */
    private Activity getActivity() {
        return (context instanceof ReactApplicationContext) ? ((ReactApplicationContext) context).getCurrentActivity() : null;
    }

    private Set<String> areasOfInterestToIds(List<AreaOfInterest> areaOfInterests) {
        Set<String> ids = new HashSet<>();
        for (AreaOfInterest aoi : areaOfInterests) {
            ids.add(aoi.getId());
        }
        return ids;
    }

    /**
     * Builds one request with enter and exit as initial triggers, so the device's position at
     * registration produces an immediate event. Coordinates are read as [longitude, latitude]:
     * [-93.2, 44.9] becomes latitude 44.9, longitude -93.2. The radius is converted with intValue,
     * which drops any fraction.
     */
    private GeofencingRequest getGeofenceRequest(List<AreaOfInterest> areasOfInterestToAdd) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);

        List<Geofence> geofences = new ArrayList<>(areasOfInterestToAdd.size());
        for (AreaOfInterest aoi : areasOfInterestToAdd) {
            GeometryValue geomValue = aoi.getGeometryValue();
            List<Float> coordinates = geomValue.getGeometry().getCoordinates();
            geofences.add(new Geofence.Builder()
                    .setNotificationResponsiveness(GEOFENCE_RESPONSIVENESS_MILLIS)
                    .setRequestId(aoi.getId())
                    .setCircularRegion(
                            coordinates.get(1),
                            coordinates.get(0),
                            geomValue.getProperties().getRadiusInM().intValue())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build()
            );
            logger.info("Adding geofence for area of interest: " + aoi);
        }
        builder.addGeofences(geofences);

        return builder.build();
    }

    /**
     * Request code 0 with the same explicit intent yields the same PendingIntent on each call, so
     * every geofence delivers to GeofenceBroadcastReceiver and FLAG_UPDATE_CURRENT refreshes it in
     * place; the mutable flag lets location services attach the geofence event to the intent.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Removes every location preference, including the monitoring flag, both ID sets and the last
     * reported accuracy.
     */
    private void resetLocationPreferences() {
        logger.info("Resetting location preferences...");
        LocationPreferencesChangeReceiver.updateLocationPreferencesNotifyingChanges(context, locationPreferences, lp -> lp.clear());
    }

    /**
     * Monitored IDs are stored as one comma-joined string, so an ID must not contain a comma; a
     * blank value gives an empty mutable set.
     */
    private Set<String> getCurrentlyMonitoredAoIs() {
        String aoiString = locationPreferences.monitoringGeoFenceIds().get();
        return StringUtils.isBlank(aoiString) ? new HashSet<>(0) : new HashSet<>(Arrays.asList(aoiString.split(",")));
    }

    private Set<String> getCurrentlyInsideAoIs() {
        String aoiString = locationPreferences.insideGeoFenceIds().get();
        return StringUtils.isBlank(aoiString) ? new HashSet<>(0) : new HashSet<>(Arrays.asList(aoiString.split(",")));
    }

    /**
     * Returns the AoIs used, or null when a REST call fails with a Spring NestedRuntimeException.
     * A fetch happens when caching is not requested or the refresh manager reports the last
     * refresh too old. The request sends the cached checksum, and a 204 reply falls back to the
     * cache with the status marked as cached.
     */
    @Override
    public AreaOfInterestRefreshStatus refreshRemoteAreasOfInterest(boolean useCachedIfFresh, boolean allowResetWithoutPermission, boolean suppressPrompt) {
        try {
            AreaOfInterestRefreshStatus refreshStatus = null;
            if (!useCachedIfFresh || areaOfInterestRefreshManager.tooOldTimeForRefresh()) {
                logger.info("Refreshing remote AoIs");

                ResponseEntity<AreaOfInterestPage> exchange = areaOfInterestRESTService.getAreasOfInterest(getCurrentCachedChecksum());
                // Stamped as soon as the request returns and before the body is examined, so a 204
                // reply also counts as a refresh.
                areaOfInterestRefreshManager.updateMostRecentRefreshTimestamp();

                if (exchange.getStatusCode() != HttpStatus.NO_CONTENT) {
                    AreaOfInterestPage page = exchange.getBody();
                    // The fetched list is not stored here; it reaches the cache only if
                    // resetMonitoredGeofences runs below.
                    refreshStatus = new AreaOfInterestRefreshStatus(page.getData(), false);
                }
            }
            else {
                logger.info("Using local cached AoIs");
            }

            if (refreshStatus == null) {
                refreshStatus = new AreaOfInterestRefreshStatus(areaOfInterestDB.getCachedAreasOfInterest(), true);
            }

            boolean hasLocationPermissions = LocationPreferencesChangeReceiver.locationPermissionsGranted(context);

            areaOfInterestRefreshManager.checkAndUpdateLocationPermission(hasLocationPermissions);

            // An empty list, fetched or cached, purges the cache and removes every geofence
            // regardless of permission.
            if (refreshStatus.getAreaOfInterests().isEmpty()) {
                areaOfInterestDB.purgeAreasOfInterest();
                stopMonitoringLocations();
            }
            else {
                // Without permission and without allowResetWithoutPermission, geofences and cache
                // stay as they were, yet the status is still returned.
                if (hasLocationPermissions || allowResetWithoutPermission) {
                    logger.info("Resetting areas of interest to " + refreshStatus);
                    resetMonitoredGeofences(refreshStatus.getAreaOfInterests(), suppressPrompt);
                }
            }
            return refreshStatus;
        }
        catch (NestedRuntimeException e) {
            logger.error("Failed to refresh remote AoIs", e);
            // Removes the stored refresh timestamp before returning null, so callers must handle a
            // null status.
            areaOfInterestRefreshManager.clearLastUpdateTimestamp();
            return null;
        }
    }

    /**
     * Parses entries separated by '|', whose comma fields are id, type, longitude, latitude and
     * radius; only type 'circle' is kept. Example: 'a1,circle,-93.2,44.9,200|b2,polygon' yields
     * one AoI a1 at latitude 44.9, longitude -93.2, radius 200. An entry with fewer than two
     * fields, or a circle with missing or non-numeric values, throws.
     */
    @Override
    public void processPushNotificationString(String pushString) {
        logger.info("Received silent push with string: " + pushString);
        List<AreaOfInterest> areasOfInterest;
        if (StringUtils.isBlank(pushString)) {
            areasOfInterest = new ArrayList<>();
        }
        else {
            String[] split = pushString.split("\\|");
            areasOfInterest = new ArrayList<>(split.length);
            for (String aoiString : split) {
                String[] aoiAttributes = aoiString.split(",");
                String id = aoiAttributes[0];
                String type = aoiAttributes[1];
                if (StringUtils.equals(type, "circle")) {
                    Float latitude = Float.valueOf(aoiAttributes[3]);
                    Float longitude = Float.valueOf(aoiAttributes[2]);
                    Integer radius = Integer.valueOf(aoiAttributes[4]);
                    areasOfInterest.add(new AreaOfInterest(id, latitude, longitude, radius));
                }
            }
        }

        logger.info("Received the following AOI update: " + areasOfInterest);

        // Schedule the next AoI refresh.
        PeriodicRefreshService.scheduleJob(context, false);

        // A blank push string, or one with no circle entries, stops all monitoring.
        if (areasOfInterest.isEmpty()) {
            logger.info("As the AoI update included no AoIs, we need to stop monitoring locations.");
            stopMonitoringLocations();
        }
        else if (LocationPreferencesChangeReceiver.locationPermissionsGranted(context)) {
            logger.info("We were currently monitoring so let's reset our monitored geofences");
            // Prompting is allowed on this path, unlike refreshes that pass suppressPrompt.
            resetMonitoredGeofences(areasOfInterest, false);
        }
        else {
            logger.info("We weren't currently monitoring any locations so skip resetting monitored geofences");

            // Store the received AoIs even though they are not monitored yet.
            areaOfInterestDB.resetAreasOfInterest(areasOfInterest);

            // Without permission, other app code is told through a broadcast limited to this
            // package and to receivers holding the notification permission.
            Intent rebootIntent = new Intent("com.renretor.cirrus.ON_LOCATION_NEEDED_ACTION");
            rebootIntent.setPackage(context.getPackageName());
            context.sendBroadcast(rebootIntent, "com.renretor.cirrus.ON_NOTIFICATION");
        }
    }

    @Override
    public String getCurrentCachedChecksum() {
        // Recomputed from the cache on each call rather than stored.
        String checksum = computeChecksumOfAreasOfInterest(areaOfInterestDB.getCachedAreasOfInterest());
        logger.info("Current cached checksum: " + checksum);
        return checksum;
    }

    /**
     * Returns null unless monitoring is flagged on; otherwise it reports the inside IDs, the last
     * accuracy and the current cache checksum.
     */
    @Override
    public UserDevicePresence getCurrentUserDevicePresence() {
        boolean isMonitoring = locationPreferences.isMonitoring().get();
        if (isMonitoring) {
            Set<String> insideAoIs = getCurrentlyInsideAoIs();
            int accuracy = locationPreferences.lastReportedAccuracy().get();
            String checksum = getCurrentCachedChecksum();
            return new UserDevicePresence(new ArrayList<>(insideAoIs), accuracy, checksum);
        }
        else {
            return null;
        }
    }

    /**
     * Removes each stored monitored ID from location services and, once that succeeds, wipes all
     * location preferences. If removal fails, the preferences keep their values and the failure is
     * only logged. With nothing stored, the preferences are wiped at once.
     */
    @Override
    @Background
    public void stopMonitoringLocations() {
        logger.info("Stopping location monitoring...");
        List<String> aoIdsToUnmonitor = new ArrayList<>(getCurrentlyMonitoredAoIs());

        if (aoIdsToUnmonitor.isEmpty()) {
            logger.info("Not currently monitoring any geofences so none removed");
            resetLocationPreferences();
        }
        else {
            logger.info("Preparing to unregister the following geofences: " + aoIdsToUnmonitor);
            LocationServices.getGeofencingClient(context)
                    .removeGeofences(aoIdsToUnmonitor)
                    .addOnSuccessListener(aoid -> {
                        logger.info("Successfully stopped monitoring geofences, so resetting location preferences.");
                        resetLocationPreferences();
                    })
                    .addOnFailureListener(this::logGeofenceRemovalError);
        }
    }

    @Override
    public AreaOfInterestPage getPage(int page, String publicId, String organizationId) {
        // Delegates straight to the REST service, with no caching or checksum.
        return areaOfInterestRESTService.getPage(page, publicId, organizationId);
    }

    /**
     * Adds the status code to the logged message when the failure is an ApiException.
     */
    private void logGeofenceRemovalError(Exception e) {
        final String errorMessage;
        if (e instanceof ApiException) {
            ApiException api = (ApiException) e;
            errorMessage = api.getMessage() + ", status code: " + api.getStatusCode();
        }
        else {
            errorMessage = e.getMessage();
        }

        logger.error("Failed to remove geofences: " + errorMessage);
    }
}
