/*
 * Receiver subclass that wires dependencies and routes boot-completed and own-package-replaced
 * broadcasts to the base class handlers.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.Intent;

public final class GeofenceResetReceiver_
    extends GeofenceResetReceiver
{

    public static final String ACTIONS_REBOOT_COMPLETE = Intent.ACTION_BOOT_COMPLETED;
    public static final String ACTIONS_PACKAGE_UPDATED = Intent.ACTION_MY_PACKAGE_REPLACED;

    /**
     * Runs on every broadcast, so each receive gets fresh instances bound to the context it was
     * given.
     */
    private void init_(Context context) {
        locationPreferences = new LocationPreferences_(context);
        authStore = AuthStore_.getInstance_(context, null);
        areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(context, null);
        super.areaOfInterestRefreshManager = AreaOfInterestRefreshManager_.getInstance_(context);
    }

    /**
     * The fields must be set before dispatch because the handlers read them. Any other action is
     * ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTIONS_REBOOT_COMPLETE.equals(action)) {
            rebootComplete(context);
            return ;
        }
        if (ACTIONS_PACKAGE_UPDATED.equals(action)) {
            packageUpdated(context);
            return ;
        }
    }

}
