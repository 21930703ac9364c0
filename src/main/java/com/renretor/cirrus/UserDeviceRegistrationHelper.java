/*
 * Registers this device with the backend. It gathers the user, push id, name, OS and app version,
 * then tries a direct update with the device id kept in authStore. Failing that, it searches the
 * user's devices by push identifier and updates the match or creates a new one. HTTP errors are
 * sorted by status and validation reason into a retry, success, failure or
 * RegisterDeviceValidationException. Two static flags serialize runs across instances: a call made
 * during a run only marks needsUpdating, and each finishing path releases the lock and replays
 * once. Outcomes are recorded in authStore and the lastDeviceUpdateWasAFailure preference.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpClientErrorException;

public class UserDeviceRegistrationHelper {

    private static final Logger logger = LoggerFactory.getLogger(UserDeviceRegistrationHelper.class);
    /**
     * Shared by all instances: true from the compareAndSet in saveOrUpdateUserDeviceSync until
     * postDeviceCreation clears it.
     */
    private static final AtomicBoolean currentlyUpdating = new AtomicBoolean(false);
    /**
     * Set by any call that arrives during a run. postDeviceCreation consumes and clears it, so any
     * number of such calls yields a single rerun.
     */
    private static final AtomicBoolean needsUpdating = new AtomicBoolean(false);

    protected UserDevicePreferences_ userDevicePreferences;

    protected ActiveTrackingHelper activeTrackingHelper;

    protected AuthStore authStore;

    protected UserDeviceService userDeviceService;

    protected AreaOfInterestManagementService areaOfInterestManagementService;

    protected Context context;

    /**
     * Carries a code string, DEVICE_LIMIT_EXCEEDED or PUSH_EXTENSION_DISABLED. It is the only
     * outcome processValidationError rethrows instead of only logging.
     */
    public class RegisterDeviceValidationException extends RuntimeException {
        private String code;

        public RegisterDeviceValidationException(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private void postDeviceCreation() {
        // The lock is released before the rerun so that the rerun's compareAndSet can succeed.
        // saveOrUpdateUserDevice dispatches virtually, so in UserDeviceRegistrationHelper_ the
        // rerun is queued in the background instead of nested.
        currentlyUpdating.set(false);
        if (needsUpdating.get()) {
            needsUpdating.set(false);
            saveOrUpdateUserDevice();
        }
    }

    private void notifyDeviceRegistrationSuccess(UserDevice device) {
        // Stores the returned device's id so that the next run takes the direct update path.
        authStore.setUserDeviceId(device.getId());
        userDevicePreferences.lastDeviceUpdateWasAFailure().put(false);
        postDeviceCreation();
    }

    private void notifyDeviceRegistrationFailure() {
        userDevicePreferences.lastDeviceUpdateWasAFailure().put(true);
        postDeviceCreation();
    }

    private UserDevice findUserDeviceByRegistrationId(String id, List<UserDevice> userDevices) {
        for (UserDevice userDevice : userDevices) {
            // Matches the push identifier ignoring case and returns the first hit. It returns null
            // when nothing matches or the list is empty.
            if (StringUtils.equalsIgnoreCase(userDevice.getDeviceIdentifier(), id)) {
                return userDevice;
            }
        }

        return null;
    }

    private String getAppVersion() {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // For example, versionName 2.4 and versionCode 57 give "2.4 (57)". A null package
                // manager or an unknown package yields an empty string.
                return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to get app version from package manager", e);
        }

        return "";
    }

    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private void processValidationError(UserDevice device, HttpClientErrorException e, boolean findAndRetry) {
        try {
            Gson gson = new Gson();
            ValidationError error = gson.fromJson(e.getResponseBodyAsString(), ValidationError.class);
            // Only the type of the first reason entry is used. A null or empty reason list leaves
            // reason null, which falls to the generic failure branch.
            String reason = error.getReason() != null && !error.getReason().isEmpty() ? error.getReason().get(0).getType() : null;

            if (StringUtils.equals("invalid-areas-of-interest-checksum", reason) || StringUtils.equals("presence-invalid-uuid", reason)) {
                logger.info("Received an invalid aoi checksum or tried to post with an invalid AoI id, refreshing AoIs...");
                // A stale checksum or unknown area id refreshes the areas and is recorded as
                // success. The id stored is the one the local device holds, which is null after a
                // create attempt.
                areaOfInterestManagementService.refreshRemoteAreasOfInterest(false, false, false);
                notifyDeviceRegistrationSuccess(device);
            } else if (StringUtils.equals("cannot-update-nonexistent-resource", reason) && findAndRetry) {
                logger.info("Failed to find user device to update");
                findThenSaveOrUpdateUserDevice(device);
            } else if (StringUtils.equals("device-limit-exceeded", reason)) {
                throw new RegisterDeviceValidationException("DEVICE_LIMIT_EXCEEDED");
            } else if (StringUtils.equals("extension-disabled", reason)) {
                throw new RegisterDeviceValidationException("PUSH_EXTENSION_DISABLED");
            } else {
                logger.error("Failed to create/update user device" + e.getResponseBodyAsString(), e);
                notifyDeviceRegistrationFailure();
            }
        } catch (RegisterDeviceValidationException rdve) {
            // Record the failure and release the lock before the validation exception propagates.
            notifyDeviceRegistrationFailure();
            throw rdve;
        } catch (Exception ex) {
            // Any other failure, such as a body Gson cannot parse, still counts as a failed
            // registration.
            logger.error("Failed to process validation error", ex);
            notifyDeviceRegistrationFailure();
        }
    }

    /**
     * A 404, or a 400 naming a nonexistent device, searches for the device once. Callers from the
     * search path pass findAndRetry as false, which stops a second search. Anything that is not a
     * 4xx client error records a failure.
     */
    private void processException(NestedRuntimeException e, UserDevice device, boolean findAndRetry) {
        if (e instanceof HttpClientErrorException) {
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;
            switch (httpClientErrorException.getStatusCode()) {
                case NOT_FOUND:
                    logger.info("Failed to find user device to update", e);
                    if (findAndRetry) {
                        findThenSaveOrUpdateUserDevice(device);
                    } else {
                        logger.error("Failed to find or save the user device", e);
                        notifyDeviceRegistrationFailure();
                    }
                    break;
                case BAD_REQUEST:
                    processValidationError(device, httpClientErrorException, findAndRetry);
                    break;
                default:
                    logger.error("Failed to update user device", e);
                    notifyDeviceRegistrationFailure();
                    break;
            }
        } else {
            logger.error("Failed to create/update user device", e);

            notifyDeviceRegistrationFailure();
        }
    }

    /**
     * Entry point for a first attempt, which may still fall back to one search.
     */
    private void processException(NestedRuntimeException e, UserDevice device) {
        processException(e, device, true);
    }

    private void findThenSaveOrUpdateUserDevice(UserDevice device) {
        try {
            // A stale id is dropped so the create request carries none; a match sets it again
            // below.
            device.setId(null);
            logger.info("Searching for matching devices...");
            // Only the first returned page is searched; later pages are not requested here.
            UserDevicePage userDevicePage = userDeviceService.getUserDevices(device.getUserId());
            UserDevice matchingDevice = findUserDeviceByRegistrationId(device.getDeviceIdentifier(), userDevicePage.getData());
            if (matchingDevice == null) {
                logger.info("We couldn't find an exiting device, creating one instead...");
                UserDevice createdDevice = userDeviceService.saveUserDevice(device.getUserId(), device);
                notifyDeviceRegistrationSuccess(createdDevice);
                logger.info("Successfully created device: " + createdDevice);
            } else {
                logger.info("We found a match, updating device...");
                device.setId(matchingDevice.getId());
                UserDevice updateDevice = userDeviceService.updateUserDevice(device.getUserId(), device);
                notifyDeviceRegistrationSuccess(updateDevice);
                logger.info("Successfully updated device: " + device);
            }
        } catch (NestedRuntimeException e) {
            // Passing findAndRetry as false ends the chain: a second 404 or nonexistent-resource
            // error records a failure instead of searching again.
            processException(e, device, false);
        }
    }

    private void saveOrUpdateUserDevice(UserDevice device, String userId) {

        // A stored id sends the first attempt straight to a PUT. If the id is blank, the search
        // decides between update and create.
        if (StringUtils.isNotBlank(authStore.getUserDeviceId())) {
            logger.info("Attempting to update existing device: " + authStore.getUserDeviceId());

            try {
                device.setId(authStore.getUserDeviceId());
                UserDevice updateDevice = userDeviceService.updateUserDevice(userId, device);
                notifyDeviceRegistrationSuccess(updateDevice);
                logger.info("Successfully updated user device " + updateDevice);
            } catch (NestedRuntimeException e) {
                processException(e, device);
            }
        } else {
            logger.info("We don't know about any existing devices, try to create or update an existing one...");
            findThenSaveOrUpdateUserDevice(device);
        }
    }

    @SuppressWarnings("unused")
    public void saveOrUpdateUserDeviceSync() {

        // If an update is already running, flag that another one is needed;
        // the running update starts it once it is done
        if (!currentlyUpdating.compareAndSet(false, true)) {
            needsUpdating.set(true);
            return;
        }

        // Values are read at this point, so a rerun started by needsUpdating picks up whatever
        // changed in the meantime.
        String userId = authStore.getUserId();
        String fcmRegistrationId = authStore.getRegId();
        // For example, user u, manufacturer M and model X1 give "u: M - X1".
        String deviceName = Build.USER + ": " + Build.MANUFACTURER + " - " + Build.MODEL;
        String appVersion = getAppVersion();
        String osVersion = getOSVersion();
        UserDevicePresence presence = areaOfInterestManagementService.getCurrentUserDevicePresence();
        String logInfo = "presence:" + presence + " userId: " + userId + " FCM: " + fcmRegistrationId + " deviceName: " + deviceName + " appVersion: " + appVersion + " OS: " + osVersion;
        logger.info("Preparing to save or update device, have: " + logInfo);
        UserDevice userDevice = new UserDevice(userId, deviceName, "Android", fcmRegistrationId, false, presence, osVersion, appVersion);
        try {
            saveOrUpdateUserDevice(userDevice, userId);
        } catch (RuntimeException e) {
            // Validation refusals have already recorded the failure and released the flag.
            if (!(e instanceof RegisterDeviceValidationException)) {
                notifyDeviceRegistrationFailure();
            }
            throw e;
        }
        logger.info("finished saveOrUpdateUserDevice() " + logInfo);

        // Reached only when registration returned without throwing. A non-empty list of tracking
        // event ids in authStore restarts reporting.
        if (activeTrackingHelper != null) {
            // ensure tracking is kept up
            if (authStore.getTrackingEventIds().isEmpty()) {
                logger.info("No active tracking events.");
            } else {
                logger.info("Found tracking events; restarting reporting");
                activeTrackingHelper.startReporting();
            }
        } else {
            logger.info("No tracking helper available.");
        }
    }

    @SuppressWarnings("unused")
    public void saveOrUpdateUserDevice() {
        // Logs and swallows everything thrown by the sync path, including
        // RegisterDeviceValidationException, so callers of this form never see a failure.
        try {
            saveOrUpdateUserDeviceSync();
        } catch (Exception ex) {
            logger.error("Exception caught: " + ex.getMessage());
            logger.warn("Above exception thrown in background. Continuing...");
        }
    }
}
