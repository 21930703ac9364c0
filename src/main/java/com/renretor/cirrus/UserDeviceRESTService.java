/*
 * Declares the device REST calls: listing a user's devices page by page, plus create, update and
 * delete. Root URL and RestTemplate access come from the inherited interfaces.
 */
package com.renretor.cirrus;

import org.androidannotations.rest.spring.api.RestClientRootUrl;
import org.androidannotations.rest.spring.api.RestClientSupport;

public interface UserDeviceRESTService extends RestClientSupport, RestClientRootUrl {

    UserDevicePage getUserDevices(String userId);

    UserDevicePage getUserDevices(String userId, String next);

    UserDevice createUserDevice(String userId, UserDevice userDevice);

    UserDevice updateUserDevice(String userId, String deviceId, UserDevice userDevice);

    void deleteUserDevice(String userId, String deviceId);

}
