/*
 * Declares device operations keyed by user id; unlike the REST interface, update and delete take
 * the whole device.
 */
package com.renretor.cirrus;

public interface UserDeviceService {

    public UserDevicePage getUserDevices(String userId);

    public UserDevice saveUserDevice(String userId, UserDevice userDevice);

    public UserDevice updateUserDevice(String userId, UserDevice userDevice);

    public void deleteUserDevice(String userId, UserDevice userDevice);

}
