package com.renretor.cirrus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Helper class providing native functionality to the React Native app for starting and
    stopping the underlying native location services, so that the location can be reported
    back to the server while tracking events are active.
 */
public class ActiveTrackingHelper implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private static final Logger logger = LoggerFactory.getLogger(ActiveTrackingHelper.class);

    /*
      Dependencies that are set from outside. The code using this class should be sure to set up
      these dependencies prior to using any other public methods of this class.
    */
    protected Context context;

    protected Application app;

    protected AuthStore authStore;

    protected UserTrackingEventActivityService trackingService;


    private GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private AtomicReference<Activity> parentActivity = new AtomicReference<>(null);
    private IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private Intent batteryStatus = null;

    /*
     * The fastest rate, in milliseconds, at which location updates are received, and the
     * minimum time between two reports for the same event unless a report is forced.
     */
    private long minimumIntervalMillis = 60000;


    // The desired interval, in milliseconds, for location updates.

    private long maximumIntervalMillis = 90000;

    // The actual interval for reporting location updates. This is set to the minimum interval.

    private long currentIntervalMillis = minimumIntervalMillis;

    // Time of the last report per event ID
    private final HashMap <String, Long> lastReportedEventAt = new HashMap<String, Long>();

    // -- events for which the user has already been warned about denied location
    private final HashSet <String> deniedEvents = new HashSet<String>();

    // -- events started through startReporting(trackingEventId, eventType) and not reported yet
    private final HashSet <String> confirmedEvents = new HashSet<String>();

    // Tracks the status of requesting location updates

    private boolean mRequestingLocationUpdates = false;

    //-- The last known location.

    private AtomicReference<Location> mostRecentLocation = new AtomicReference<>(null);

    // We track if the user has already been prompted once to enable location. If
    // the underlying location service is broken, we don't want to keep pestering the
    // user to enable it.

    private boolean askedForLocationPermission = false;

    // Determines if an acknowledgement should be rendered when the initial event ends

    private String currEventType = null;

    // Determines our RN context for call back later on

    private ReactApplicationContext rContext;


    private int currGoogleApiConnectionRetries = 0;
    private final int maxGoogleApiConnectionRetries = 3;
    private final int googleApiConnectionRetryIntervalMillis = 1000;


    public ActiveTrackingHelper() {
    }

    // Initialization that depends on the dependencies set from outside
    void calledAfterInjection() {
        // context and app must be set before this runs. fusedLocationClient and locationCallback
        // are used without null checks once the client is connected.
        logger.info("Building Google API client.");

        // A null receiver registers nothing. The call only returns the current sticky battery
        // broadcast, so batteryStatus is a snapshot from this moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.batteryStatus = this.app.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);

        } else {
            this.batteryStatus = this.app.registerReceiver(null, ifilter);
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this.context) // context needs to be available
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Location location = locationResult.getLastLocation();

                // The location is stored before continueReporting so that reportOnce reads it.
                // This runs on the main looper, as requested in continueReporting.
                mostRecentLocation.set(location);
                if (logger.isInfoEnabled()) {
                    logger.info("Location updated: " + location);
                }

                continueReporting();
            }
        };

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(app.getApplicationContext());
    }


    private void handleEmptyResponse (String eventId) {     // Response was returned without an event state

        if (this.authStore == null) {
            logger.debug("No authStore access when handling active tracking empty response.");
            return;
        }

        // Only a completed event clears the panic button data and notifies React Native. Active or
        // inactive events are only logged.
        if (this.authStore.isTrackingEventComplete(eventId)) {
            logger.info("Tracking event " + eventId + " completed.");
            this.authStore.setPanicButtonData("");
            onTrackingEventComplete(eventId);

       } else if (this.authStore.isTrackingEventActive(eventId)) {
           logger.warn("Unknown tracking activity failure when reporting on: " + eventId);

       } else {
            logger.warn("Tracking event " + eventId + " no longer active, but not completed.");
        }
    }

    /*
     * General convenience getters
     */
    public long getMinimumIntervalMillis() { return minimumIntervalMillis; }
    public long getMaximumIntervalMillis() { return maximumIntervalMillis; }
    public long getCurrentIntervalMillis() { return currentIntervalMillis; }
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }
    public void setParentActivity(Activity parentActivity) {
        this.parentActivity.set(parentActivity);
    }


    /**
     * The bulk work: For a given tracking event ID, report whatever location data we have.
     * Reports for the same event are skipped if they come within the minimum interval, unless
     * forced. Without location permission, a permission denial is reported instead.
     */
    public void reportOnce(String trackingId) {
        reportOnce(trackingId, false, false);
    }
    public void reportOnce(String trackingId, boolean force) {
        reportOnce(trackingId, force, false);
    }
    public void reportOnce(String trackingId, boolean force, boolean loggedOut) {
        if (!authStore.isTrackingEventActive(trackingId)) {
            logger.debug("Event is no longer active. Skipping (" + trackingId + ").");
            return;
        }

        long now = System.currentTimeMillis();

        // The first report for an event keeps "started". It becomes "updated" once the event has
        // an earlier timestamp, and "logged-out" overrides both.
        String latestUpdate = "started";

        synchronized (lastReportedEventAt) { // Protect in case of threaded
            if (lastReportedEventAt.containsKey(trackingId)) {
                // Worked example with the 60000 ms minimum: last report at 100000 and now 130000
                // gives a gap of 30000, so the call is skipped unless forced. At 170000 the gap is
                // 70000, and the report goes ahead as "updated".
                long eventReportedAt = lastReportedEventAt.get(trackingId);

                // Detects duplicate reports
                if (!force && (now - eventReportedAt) < this.minimumIntervalMillis) {
                    logger.debug("Duplicate report happening too quickly. Skipping (" + trackingId + ").");
                    return;
                } else {
                    latestUpdate = "updated";
                }
            }

            logger.info(
                "Reporting tracking information for "  + trackingId);
            // The timestamp is stored before the location check below. A report that later returns
            // for lack of location still opens a new minimum-interval window for this event.
            lastReportedEventAt.put(trackingId, now);

            if (loggedOut) {
                latestUpdate = "logged-out";
            }
        }

        String userId = authStore.getUserId();
        String companyUserDeviceId = authStore.getUserDeviceId();
        UserTrackingEventActivity uta;

        // canAskForLocation needs both the OS location mode and a permission. With permission
        // granted but location mode off, a "permission-denied" activity is still posted.
        if (canAskForLocation()) {

            // We wait for location data to come in to continue our work

            Location location = mostRecentLocation.get();

            if (location == null) {
                logger.info("Delaying location activity report until location is available.");
                return;
            }

            // The last argument is the desired interval in seconds: 90000 ms gives 90.
            uta = new UserTrackingEventActivity(
                    trackingId,
                    userId,
                    companyUserDeviceId,
                    latestUpdate,
                    (float)location.getLongitude(),
                    (float)location.getLatitude(),
                    (int)location.getAccuracy(),
                    location.getBearing(),
                    location.getSpeed(),
                    (int)(this.maximumIntervalMillis / 1000)
            );

        } else { // No permission: report the denial instead of a location

            uta = new UserTrackingEventActivity(
                    trackingId,
                    userId,
                    companyUserDeviceId,
                    "permission-denied")
            ;
        }


        try {
            UserTrackingEventActivity response =
                    trackingService.saveUserTrackingEventActivity(trackingId, uta);

            if (response != null && response.getState() != null) {
                logger.info("Activity posted (" + trackingId + "). Response event state: " + response.getState());
            } else { // handles complete or missing event condition
                    // This runs before the acknowledgement check, so the completion event for
                    // React Native is emitted first.
                    handleEmptyResponse(trackingId);

                    // edge, closing conditions
                    if (currEventType != null &&
                            currEventType.equals("confirmation-request") &&
                            latestUpdate.equalsIgnoreCase("started") &&
                            confirmedEvents.contains(trackingId) &&
                            authStore.isTrackingEventComplete(trackingId)) {

                        // The acknowledgement needs all of these: a "confirmation-request" type,
                        // the first report for the event, the event still in confirmedEvents, and
                        // the event complete. Without a parent activity it is only logged.
                        warnUserTheEventHasEnded(parentActivity.get());
                    }
            }

        } catch (Exception ex) {
            logger.error("Failed to post tracking activity (" + trackingId + ").", ex);
        } finally {
            // The finally block only runs for calls that reach the save. The early returns above
            // leave the event in confirmedEvents and leave currEventType set for a later call.
            confirmedEvents.remove(trackingId);
            // Removing the completed ID must stay after the closing check above, which reads
            // isTrackingEventComplete for the same event.
            authStore.removeCompletedEventId(trackingId);
            // currEventType is one field for all events. Only the first report that reaches the
            // save after startReporting(trackingEventId, eventType) sees the type, and later
            // reports see null.
            currEventType = null;
        }
    }


    /**
     * Reports the current location for the given tracking event, or, without an event ID,
     * resolves the promise with the current location.
     */
    public void reportCurrentLocation(String trackingId, Promise promise) {
        if (fusedLocationClient != null && canAskForLocation()) {
            try {
                fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,
                                null)
                        .addOnCompleteListener(task -> {
                            // This listener runs on the main thread. The promise resolves false
                            // when the request failed, null when it succeeded without a location,
                            // and a map with lat and lng otherwise.
                            if (task.isSuccessful()) {
                                if (trackingId != null) {
                                    // The fetched location becomes the most recent one, which the
                                    // forced report (no interval check) posts.
                                    if (task.getResult() != null) {
                                        mostRecentLocation.set(task.getResult());
                                    }
                                    this.reportOnce(trackingId, true);
                                    promise.resolve(true);

                                } else {
                                    Location location = task.getResult();

                                    if (location != null) {
                                        WritableNativeMap map = new WritableNativeMap();

                                        map.putDouble("lat", location.getLatitude());
                                        map.putDouble("lng", location.getLongitude());

                                        promise.resolve(map);
                                    } else {
                                        promise.resolve(null);
                                    }
                                }

                            } else {
                                promise.resolve(false);
                            }
                        });


            } catch (SecurityException ex) {
                logger.warn("Failed to request location updates even though we expected to have permission.", ex);
                promise.reject(ex);

            } catch (Exception ex) {
                logger.error("Failed to request location updates, general exception occurred.", ex);
                promise.reject(ex);
            }
        } else { // we don't have permission (for whatever reason)
            // Without permission or with location off, this still starts reporting, which posts
            // denials for active events when permission is missing, and then resolves false.
            startReporting();

            promise.resolve(false);
        }
    }

    /**
     * In the event permission related issues surface, report the location permission denial
     * for the given tracking event.
     */
    public void reportDenial(String trackingId) {
        logger.info("Reporting lack of permission for tracking information for " + trackingId);

        String userId = authStore.getUserId();
        String companyUserDeviceId = authStore.getUserDeviceId();

        UserTrackingEventActivity uta = new UserTrackingEventActivity(
            trackingId,
            userId,
            companyUserDeviceId,
            "permission-denied");

        // No active-event or interval check applies here. An exception from the save is not
        // caught, so it reaches the caller.
        UserTrackingEventActivity res = trackingService.saveUserTrackingEventActivity(trackingId, uta);

        if (res != null) {
            logger.info("Denial activity posted. Response event state: " + res.getState());

            // single warning per event
            if (!deniedEvents.contains(trackingId)) {
                // deniedEvents limits the warning call to one per event until stopReporting clears
                // the set. The warning shows only while an activity is resumed.
                deniedEvents.add(trackingId);
                warnUserTheyCannotBeTracked(parentActivity.get());
            }
            confirmedEvents.remove(trackingId);
            currEventType = null;
        } else {
            // A null response goes through the same completion handling as in reportOnce.
            handleEmptyResponse(trackingId);
        }
    }


    /**
     * Starts reporting for a tracking event: records the event ID and starts location updates
     * if they are not running yet.
     */
    public void startReporting(String trackingEventId, String eventType) {
        // The ID is added and currEventType is set before reportOnce, so its closing check can see
        // both.
        confirmedEvents.add(trackingEventId);
        Location location = mostRecentLocation.get();
        this.currEventType = eventType;

        if (location != null) {
            this.reportOnce(trackingEventId);
        }

        // Only record the event ID if the AuthStore is available

        if (this.authStore != null) {
            authStore.addTrackingEventId(trackingEventId);

            // Starting is needed when no location has arrived yet or updates are not running.
            // startReporting() skips the connect when updates are already requested.
            if (location == null || !mRequestingLocationUpdates) { // START UPDATES
                logger.info("Initializing tracking activity reporting for " +
                        authStore.getTrackingEventIds().size() + "." );
                startReporting();
            }
        } else {
            logger.error("Failed to inject AuthStore.");
        }
    }

    /*
     * Connects the API client if needed and continues reporting.
     */
    public void startReporting() {
        // Connecting is asynchronous. continueReporting below usually finds the client still
        // connecting and uses the retry wait.
        if (mRequestingLocationUpdates) {
            logger.warn("Already requesting updates, skipping start request.");
        } else if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            } else {
                logger.debug("Started reporting but client is already connected.");
            }

        } else {
            logger.warn("Unable to start reporting Active Tracking locations without an API connection.");
        }

        continueReporting();
    }

    /**
     * Reports a logout for all active tracking events.
     */
    public void reportLogout() {
        if (isTrackingNeeded()) {
            logger.info("Reporting a logout for all active tracking events.");
            // Logout reports still pass the per-event interval check, since force stays false. An
            // event reported within the last 60000 ms gets no "logged-out" report.
            continueReporting(true);
        }
    }

    /**
     * Requests location updates if possible and reports on all tracking events, or reports
     * denials when location is not permitted. Stops reporting when no events are left.
     */
    private void continueReporting() {
        continueReporting(false);
    }
    private void continueReporting(boolean isLoggingOut) {
        List<String> latestIds = authStore.getTrackingEventIds();

        if (latestIds != null && latestIds.size() > 0) {

            boolean reportOk = true;

            boolean hasPerms = canAskForLocation();

            if (hasPerms) {
                // Updates are requested only while connected and not already requesting, so
                // repeated calls register the callback once.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
                    try {
                        logger.info("Requesting location updates...");
                        currGoogleApiConnectionRetries = 0;
                        mRequestingLocationUpdates = true;

                        LocationRequest locationRequest = new LocationRequest()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setFastestInterval(minimumIntervalMillis)
                                .setInterval(maximumIntervalMillis);

                        fusedLocationClient.requestLocationUpdates(
                                locationRequest,
                                locationCallback,
                                Looper.getMainLooper()
                        );
                    } catch (SecurityException ex) {
                        logger.warn("Failed to request location updates even though we expected to have permission.", ex);
                        reportOk = false;
                    } catch (Exception ex) {
                        logger.error("Failed to request location updates, general exception occurred.", ex);
                        reportOk = false;
                    }
                } else if (mGoogleApiClient != null
                        && mGoogleApiClient.isConnecting()
                        && currGoogleApiConnectionRetries < maxGoogleApiConnectionRetries) {

                    try {
                        // While the client is still connecting, this waits 1000 ms and retries up
                        // to 3 times, blocking the calling thread for about 3 seconds in total.
                        // The counter is only reset when updates are requested. Once it reaches 3,
                        // later calls during a connect no longer wait.
                        Thread.sleep(googleApiConnectionRetryIntervalMillis);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }

                    currGoogleApiConnectionRetries++;
                    continueReporting(isLoggingOut);

                    return;
                }

                // Nothing is reported until a first location arrives. The callback's own
                // continueReporting call then reports all events.
                if (reportOk && mostRecentLocation.get() != null) {
                    for (String activeEventId : latestIds) {
                        reportOnce(activeEventId, false, isLoggingOut);
                    }
                } else {
                    logger.debug("Had permission to report location but no data was available; skipping.");
                }

            } else if (!hasLocationPermission()) {
                // Without any location permission, every active event gets a denial report on each
                // call.
                logger.warn("Do not have (and cannot ask) for permission to report location.");
                reportOk = false;
            } else {

                // Permission is granted but the OS location mode is off. No denial and no location
                // report are sent here; only a connect is started.
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }

            // A failed updates request also lands here, so that failure is reported as a denial
            // for every active event.
            if (!reportOk) {
                for (String activeEventId : latestIds) {
                    reportDenial(activeEventId);
                }
            }

        } else {
            // With no active events left, all tracking state is torn down.
            stopReporting();
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void stopReporting() {

        // The per-event maps, completed IDs and panic button data are only cleared when updates
        // were running. Otherwise all of it is kept.
        if (!mRequestingLocationUpdates) {
            logger.info("Skipping duplicate location update termination call.");
            return;
        }

        logger.info("Terminating location updates.");

        mRequestingLocationUpdates = false;

        // The updates were requested from the fused client, so they are removed even when the API
        // client got disconnected or suspended meanwhile.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        // Clearing the location makes the next session wait for a fresh update before reporting.
        mostRecentLocation.set(null);
        lastReportedEventAt.clear();
        deniedEvents.clear();
        confirmedEvents.clear();
        authStore.setCompletedEventIds(
            null // force the list to clear
        );

        authStore.setPanicButtonData(""); // for panic button feature, clear
        currEventType = null;
    }



    /*
     * Notifies the React Native side that a tracking event has completed.
     */
    private void onTrackingEventComplete(String userTrackingEventId) {
        // Without a React context, the completion event is dropped.
        if (rContext != null) {
            rContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onTrackingEventComplete", userTrackingEventId);
        }
    }

    public void recordEventId(String eventId) {

        // The ID is ignored when no AuthStore is set.
        if (this.authStore != null) {
            this.authStore.addTrackingEventId(eventId);
        }
    }

    /*
     * Reporting activity is needed if there are active tracking event IDs....
     */

    private boolean isTrackingNeeded() {
        if (authStore != null) {
            return !authStore.getTrackingEventIds().isEmpty();
        }

        return false;
    }

    /*
     * Tracks having asked once for permission (so the user isn't asked multiple times...)
     */

    private boolean hasAskedForPermission() {
        return this.askedForLocationPermission;
    }
    private void setHasAskedForPermission(boolean hasAsked) {
        this.askedForLocationPermission = hasAsked;
    }

    /*
     * Ensures the users location system is available at the OS level
     */

    private boolean isLocationServiceAvailable() {

        int locationMode =
                Settings.Secure.getInt(context.getContentResolver(),
                                        Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF);

        // Any mode other than these three, including an unset value read as off, counts as
        // unavailable.
        return (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                || locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY);


    }

    private boolean hasLocationPermission() {

        boolean hasAccuratePermission = false;
        boolean hasApproxPermission = false;

        hasAccuratePermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);

        hasApproxPermission = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);


        // Either fine or coarse permission is enough.
        return (hasAccuratePermission || hasApproxPermission);
    }

    private boolean canAskForLocation() {
        boolean hasPerms = hasLocationPermission();
        return isLocationServiceAvailable() && hasPerms;
    }


    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        // This only logs. Location updates are requested on the next continueReporting call, for
        // example from startReporting, locationPreferencesChanged or the connecting retry.
        logger.info("Google API client connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        logger.info("Google API client suspended. Please reconnect.");
    }

    // GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logger.info("Google API client connection failed.");
    }

    // Just being safe
    @Override
    protected void finalize() {
        stopReporting();
    }


    public void locationPreferencesChanged() {
        if (isTrackingNeeded()) {
            logger.info("Tracking preference change noted, continuing reports (if permission is available).");
            continueReporting();
        } else {
            logger.info("Tracking preference change noted, but no active tracking events to report.");
        }
    }

    public void ensureLocationServices(Activity parentActivity) {
        if (isTrackingNeeded()) {
            logger.info("Starting location availability check");

            // askedForLocationPermission is shared by both prompts. After either one has been
            // shown, neither appears again for the lifetime of this helper.
            if (!isLocationServiceAvailable() && !hasAskedForPermission()) { // First, is the system up?
                logger.info("Location services do not appear to be up. Prompting user once.");
                setHasAskedForPermission(true);

                // Custom prompt (prior to system level prompt)
                askToEnableLocation(parentActivity);

            } else if (!hasLocationPermission() && !hasAskedForPermission()) {
                // The system is up but permission is missing: show the system-level prompt once.

                presentSystemPromptToEnableLocationSettings(parentActivity);

            } else {
                if (hasLocationPermission()) {
                    logger.info("Location permissions already granted. Start reporting.");
                } else {
                    logger.info("Location permissions already requested, but permission was not granted.");
                }
            }

            // This runs whatever the prompts lead to, since the dialogs are answered later.
            // Without permission, continueReporting posts denials.
            startReporting();
        } else {
            logger.info("No tracking needed.");
            stopReporting();
        }
    }


    /**
     * Asks the user to either opt in or out of running location services.
     */

    private void askToEnableLocation(Activity parentActivity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(parentActivity);
        alertDialog.setMessage("The option you selected is enhanced by InformaCast knowing your location. Would you like to enable Location Services now?");

        alertDialog.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            // With location services off, their settings page opens too, under the permission prompt.
            if (!isLocationServiceAvailable()) {
                parentActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            checkAndRequestLocationPermission(parentActivity);
        });

        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
            warnUserTheyCannotBeTracked(parentActivity);
        });

        alertDialog.create().show();
    }

    //
    // Requests the location permissions through Dexter and warns the user if any are denied
    //
    private void checkAndRequestLocationPermission(Activity activity) {
        // From Android 11 the system ignores background location requested together with
        // foreground location: fine location is asked for first, and background once it is
        // granted. Any denial shows the warning once per check.
        boolean foregroundFirst = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        List<String> givePermissionsToMonitorNotice = foregroundFirst ? Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION) : Arrays.asList(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);

        Dexter.withActivity(activity)
                .withPermissions(givePermissionsToMonitorNotice).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (!multiplePermissionsReport.areAllPermissionsGranted()) {

                            List<PermissionDeniedResponse> totalDenialResponses = multiplePermissionsReport.getDeniedPermissionResponses();

                            if (totalDenialResponses.size() > 0) {
                                warnUserTheyCannotBeTracked(activity);
                            }
                        } else if (foregroundFirst) {
                            checkAndRequestLocationPermission(activity);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> list,
                            PermissionToken permissionToken
                    ) {
                        // The request continues straight to the system prompt without showing a
                        // rationale.
                        permissionToken.continuePermissionRequest();
                    }
                }).withErrorListener(error -> logger.error("Permissions error: " + String.valueOf(error))).check();
    }


    /*
     * Warns the user that location services are unavailable. Without an activity, the warning
     * is skipped.
     */
    void warnUserTheyCannotBeTracked(Activity activity) {
        if (activity == null) {
            logger.warn("Ignoring background warning to user about untrackable events.");
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        try {
            alertDialog.setMessage("The option you chose requires access to location services. " +
                        "Those services are disabled or you have not granted InformaCast permission to use them.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.create().show();
        } catch (Exception ex) {
            logger.warn("Failed to warn user about untrackable events. " + ex.getMessage());
        }
    }

    /*
     * Warns that the events that were asked to be tracked are now complete.
     */
    void warnUserTheEventHasEnded(Activity activity) {
        if (activity == null) {
            logger.warn("Ignoring background warning to user about completed events.");
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        try {
            alertDialog.setMessage(R.string.active_tracking_dialog_event_ended_message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.create().show();
        } catch (Exception ex) {
            logger.warn("Failed to warn user about completed events. " + ex.getMessage());
        }
    }


    /*
     * Summary of the active events and the time of the latest report, for debugging.
     */
    public String buildDebugInfo() {
        String debugInfo = "";
        List<String> latestIds = this.authStore.getTrackingEventIds();

        if (latestIds != null && !latestIds.isEmpty()) {
            long lastUpdate = 0;
            Iterator<Map.Entry<String, Long>> it = lastReportedEventAt.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue() > lastUpdate) {
                    lastUpdate = entry.getValue();
                }
            }

            // With no report recorded, lastUpdate stays 0 and the date shown is the epoch.
            debugInfo = latestIds.size() + " active events found.\nLast reported updates at " + new Date(lastUpdate) + "\n";
        } else {
            debugInfo = "No active tracking events found.";
        }

        return debugInfo;
    }


    /*
     * Checks the location settings and, if needed, shows the system dialog to enable them.
     * The user is only prompted once.
     */

    private void presentSystemPromptToEnableLocationSettings(Activity activity) {
        logger.info("Location services appear to be up, but permission hasn't been granted. Prompting user once.");
        setHasAskedForPermission(true); // no need to ask twice

        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(minimumIntervalMillis);
        locationRequest.setInterval(maximumIntervalMillis);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // setAlwaysShow(true) asks for the settings dialog without a "never" choice.
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);

        settingsClient.checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    LocationSettingsStates serviceState = response.getLocationSettingsStates();

                    if (logger.isInfoEnabled()) {
                        logger.info("Have high accuracy location: " + serviceState.isLocationUsable() + " and GPS: " + serviceState.isGpsUsable());
                    }

                    // The settings check only covers device location settings, so the app
                    // permission is checked again here.
                    if (!hasLocationPermission()) {
                        logger.info("Location availability request completed, but permission not granted.");
                        askToEnableLocation(activity);
                    } else {
                        logger.info("Location availability request SUCCESS");
                        startReporting();
                    }
                } catch(ApiException ex) {

                    // Status codes other than these two are dropped without action.
                    switch(ex.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            logger.info("Need to present user with dialog. Starting resolution for result.");
                            try {
                                if (activity != null) {
                                    logger.info("Location availability check showing dialog");
                                    ResolvableApiException rex = (ResolvableApiException)ex;

                                    // The result of the dialog is not followed up on.
                                    rex.startResolutionForResult(activity, 1);
                                } else {
                                    logger.info("Location availability check requires an Android activity. Skipping.");
                                }

                            } catch (IntentSender.SendIntentException sendEx) {
                                logger.warn("Failed to resolve location settings issue.", sendEx);
                            } catch (ClassCastException ce) {
                                // not resolvable; nothing to do
                            }
                            break;

                        // The settings cannot be changed through a dialog, so this falls back to
                        // the custom opt-in prompt.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            logger.info("Location availability check FAILED, trying again");
                            askToEnableLocation(activity);
                            break;
                    } // end switch
                }
            }
        });
    }

    public void setReactContext(ReactApplicationContext reactContext) {
        rContext = reactContext;
    }
}
