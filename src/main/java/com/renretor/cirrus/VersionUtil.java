/*
 * Looks up the app's version from the PackageManager once and caches it in static fields.
 * getVersionString builds "versionName (versionCode)", with " D" appended in debug mode; for
 * versionName "2.1", versionCode 42 and debug on, it returns "2.1 (42) D". When the context or
 * PackageManager is null, each method returns whatever is cached, which may be null. When the
 * package is not found, the field is set to "", so the lookup is not retried.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtil {
    private static final Logger logger = LoggerFactory.getLogger(VersionUtil.class);
    /**
     * Shared by every caller in the process; null means not yet looked up.
     */
    private static String VERSION_STRING = null;
    private static String VERSION_NAME = null;

    public static String getVersionString(Context context) {
        if (VERSION_STRING == null && context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    // Filling VERSION_NAME here lets a later getVersionName call skip its own
                    // lookup.
                    VERSION_NAME = pkgInfo.versionName;
                    VERSION_STRING = pkgInfo.versionName + " (" + pkgInfo.versionCode + ")";
                    if (MainApplication.isDebugMode(context)) {
                        VERSION_STRING += " D";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    VERSION_STRING = "";
                    logger.error("Failed to determine build number", e);
                }
            }
        }

        return VERSION_STRING;
    }

    public static String getVersionName(Context context) {
        if (VERSION_NAME == null && context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    // Fills only VERSION_NAME, so VERSION_STRING stays unset until
                    // getVersionString runs.
                    VERSION_NAME = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    VERSION_NAME = "";
                    logger.error("Failed to determine build number", e);
                }
            }
        }

        return VERSION_NAME;
    }
}
