/*
 * Removes this install's device record from the server for the signed-in user. deleteUserDevice
 * fetches the user's devices, picks the one whose identifier matches the stored registration id,
 * and deletes it. It reports the outcome as a boolean rather than throwing.
 */
package com.renretor.cirrus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeregistrationHelper {

    private static final Logger logger = LoggerFactory.getLogger(DeregistrationHelper.class);

    protected UserDeviceService userDeviceService;

    protected AuthStore authStore;

    /**
     * Returns true when the device was deleted, when no match was found, or when the server
     * answered 401 unauthorized. Any other exception, from the fetch, the lookup or the delete,
     * yields false.
     */
    public boolean deleteUserDevice() {
        try {

            UserDevicePage devices = userDeviceService.getUserDevices(authStore.getUserId());
            UserDevice userDevice = findUserDeviceByRegistrationId(authStore.getRegId() , devices.getData());
            if (userDevice == null) {
                logger.info("Failed to find a matched user device, none will be removed");
            } else {
                userDeviceService.deleteUserDevice(authStore.getUserId(), userDevice);
            }
            return true;
        } catch (Exception e) {
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED) {
                logger.warn("Failed to remove user device due to invalid token", e);
                return true;
            } else {
                logger.error("Failed to remove user device", e);
            }

            return false;
        }
    }

    /**
     * Matches the device identifier case-insensitively and returns the first match, or null when
     * none matches.
     */
    private UserDevice findUserDeviceByRegistrationId(String regId, List<UserDevice> data) {
        for (UserDevice userDevice: data) {
            if (StringUtils.equalsIgnoreCase(userDevice.getDeviceIdentifier(), regId)) {
                return userDevice;
            }
        }

        return null;
    }
}
