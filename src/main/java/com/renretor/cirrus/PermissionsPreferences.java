package com.renretor.cirrus;

/**
 * Declares the stored flags for the one-time location prompts and the last known permission.
 */
public interface PermissionsPreferences {
    boolean firstEnableHighAccuracyAttempt();

    boolean firstLocationAccessAttempt();

    boolean isLocationAccessAllowed();
}
