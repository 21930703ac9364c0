/*
 * Declares a single boolean preference recording whether the last device update failed.
 */
package com.renretor.cirrus;

public interface UserDevicePreferences {
    boolean lastDeviceUpdateWasAFailure();
}
