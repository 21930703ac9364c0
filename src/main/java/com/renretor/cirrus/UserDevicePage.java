/*
 * Binds the generic page wrapper to devices, giving a concrete class literal for response parsing.
 */
package com.renretor.cirrus;

public class UserDevicePage extends PageWrapper<UserDevice> {
}
