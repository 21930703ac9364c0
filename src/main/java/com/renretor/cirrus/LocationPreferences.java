/*
 * AndroidAnnotations generates an application-default SharedPreferences wrapper whose keys are
 * these monitoring and geofence fields.
 */
package com.renretor.cirrus;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface LocationPreferences {
    boolean isMonitoring();

    long lastUpdateMs();

    int lastReportedAccuracy();

    String monitoringGeoFenceIds();

    String insideGeoFenceIds();

}
