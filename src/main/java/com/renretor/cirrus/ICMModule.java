/*
 * React Native bridge module, registered under the name "ICM", through which JavaScript reads and
 * updates the stored authorization context, registers or removes the device, refreshes areas of
 * interest, starts and clears active tracking and panic data, adjusts logging and queries native
 * status. The constructor pulls the helpers from the React context and subscribes to
 * authorization-context changes in AuthStore, which are re-emitted as
 * onAuthorizationContextUpdated events only while JavaScript holds at least one listener. Calls
 * such as logout, registration, token handling and tracking start run through execInBackground and
 * settle their Promise on the BackgroundExecutor thread, while simpler reads and writes settle it
 * on the calling thread.
 */
package com.renretor.cirrus;

import android.app.Activity;
import android.content.SharedPreferences;

import ch.qos.logback.classic.Level;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICMModule extends ReactContextBaseJavaModule {
    public static final String COMPLETED_TRACKING_EVENT_ID = "completed-tracking-event-id";
    private static final Logger logger = LoggerFactory.getLogger(ICMModule.class);
    private static final Gson gson = new Gson();

    /**
     * Number of JavaScript subscriptions, raised by addListener and lowered by removeListeners;
     * onAuthorizationContextUpdated emits only while it is above zero. It is not clamped, so
     * removing more than were added leaves it negative and keeps events suppressed until enough
     * adds bring it back above zero.
     */
    private int listenerCount = 0;
    private final AuthStore authStore;
    private final UserDeviceRegistrationHelper userDeviceRegistrationHelper;
    private final AreaOfInterestManagementService areaOfInterestManagementService;
    private final DeregistrationHelper deregistrationHelper;
    private final ActiveTrackingHelper activeTrackingHelper;
    private final AboutHelper aboutHelper;
    private final LogSubmitter logSubmitter;
    private final OAuth2TokenService oAuth2TokenService;
    // Kept here: the preferences hold their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener authorizationContextListener;

    public ICMModule(ReactApplicationContext reactContext) {
        super(reactContext);
        authStore = AuthStore_.getInstance_(reactContext);
        this.userDeviceRegistrationHelper = UserDeviceRegistrationHelper_.getInstance_(reactContext);
        this.areaOfInterestManagementService = AreaOfInterestManagementServiceImpl_.getInstance_(reactContext);
        this.deregistrationHelper = DeregistrationHelper_.getInstance_(reactContext);
        this.activeTrackingHelper = ActiveTrackingHelper_.getInstance_(reactContext);
        this.aboutHelper = AboutHelper_.getInstance_(reactContext);
        this.logSubmitter = LogSubmitter_.getInstance_(reactContext);
        this.oAuth2TokenService = OAuth2TokenServiceImpl_.getInstance_(reactContext);

        // Only the tracking helper is null-checked here; the tracking methods below test for it
        // again and resolve false when it is missing.
        if (this.activeTrackingHelper != null) {
            this.activeTrackingHelper.setReactContext(reactContext);
        }

        // The listener ignores which preferences and key changed, so every change re-emits the
        // current context; any failure while emitting is only logged and never propagates back
        // into the preferences callback.
        authStore.listenForAuthorizationContextChanges(authorizationContextListener = (prefs, key) -> {
            try {
                onAuthorizationContextUpdated();
            } catch (Exception e) {
                logger.error("Failed to emit onAuthorizationContextUpdated event!", e);
            }
        });

    }

    /**
     * Sends the freshly read context as a bridge map, or null when none is stored; nothing is sent
     * when the React context is gone or no JavaScript listener is registered.
     */
    public void onAuthorizationContextUpdated() throws Exception {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        if (reactApplicationContext != null) {
            if (listenerCount > 0) {
                reactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAuthorizationContextUpdated",
                                getAuthorizationContextNativeMap(authStore.getAuthorizationContext()));
            }
        }
    }

    @Override
    public String getName() {
        return "ICM";
    }

    /**
     * The event name is ignored, so a subscription to any event counts toward listenerCount.
     */
    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount -= count;
    }

    /**
     * Wraps a plain Runnable in a BackgroundExecutor.Task, passing the id, delay and thread pool
     * straight through.
     */
    private void execInBackground(Runnable job, String id, long delay, String threadPool) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task(id, delay, threadPool) {
            @Override
            public void execute() {
                job.run();
            }
        });
    }

    private void execInBackground(Runnable job) {
        execInBackground(job, "", 0L, "");
    }

    /**
     * Reports the logout to tracking before deleting the device registration; the promise resolves
     * to the deletion's boolean and rejects only when one of these calls throws.
     */
    @ReactMethod
    public void logout(Promise promise) {
        execInBackground(() -> {
            try {
                logger.info("Performing Logout");
                activeTrackingHelper.reportLogout();
                boolean successful = deregistrationHelper.deleteUserDevice();
                if (successful) {
                    promise.resolve(true);
                } else {
                    promise.resolve(false);
                }
            } catch (Exception e) {
                logger.error("Failed to log out", e);
                promise.reject(e);
            }
        });
    }

    /**
     * Returns null for a null context. A context without expiresAt gives a map without it.
     */
    public WritableNativeMap getAuthorizationContextNativeMap(AuthorizationContext context) throws Exception {
        // expiresAt crosses the bridge as epoch milliseconds in a double, because the bridge map
        // has no long type; updateAuthorizationContext reverses this with a cast to long.
        if (null != context) {
            WritableNativeMap contextMap = new WritableNativeMap();
            contextMap.putString("accessToken", context.getAccessToken());
            contextMap.putString("refreshToken", context.getRefreshToken());
            if (context.getExpiresAt() != null) {
                contextMap.putDouble("expiresAt", context.getExpiresAt().toEpochMilli());
            }
            return contextMap;
        } else {
            return null;
        }
    }

    /**
     * A stored legacy token takes priority and is upgraded; otherwise the stored context is
     * returned, refreshed first when it expires within one minute.
     */
    @ReactMethod
    public void getAuthorizationContext(Promise promise) {
        execInBackground(() -> {
            try {
                AuthStore.executeWithAuthorizationContextLock(() -> {
                    String legacyAccessToken = authStore.getLegacyAccessToken();
                    if (legacyAccessToken != null) {
                        AuthorizationContext upgradedContext = oAuth2TokenService.upgradeLegacyAccessToken(legacyAccessToken);
                        promise.resolve(getAuthorizationContextNativeMap(upgradedContext));
                    } else {
                        AuthorizationContext context = authStore.getAuthorizationContext();
                        if (context == null) {
                            promise.resolve(null);
                        } else {
                            // Example: an expiresAt 30 seconds from now is before now plus 60
                            // seconds, so the context is refreshed; one 5 minutes out is returned
                            // as is, and a context with no expiresAt is never refreshed.
                            if (context.getExpiresAt() != null
                                    && context.getExpiresAt().isBefore(Instant.now().plus(1, ChronoUnit.MINUTES))) {
                                logger.info("[Authorization] Refreshing expired context: " + context);
                                AuthorizationContext refreshedContext = oAuth2TokenService.refreshToken(context.getRefreshToken());
                                promise.resolve(getAuthorizationContextNativeMap(refreshedContext));
                            } else {
                                promise.resolve(getAuthorizationContextNativeMap(context));
                            }
                        }
                    }
                    // The locked block must return a value; its result is unused because the
                    // promise has already been settled inside it.
                    return null;
                });
            } catch (Exception e) {
                logger.error("[Authorization] Call to ICM.getAuthorizationContext failed: ", e);
                promise.reject(e);
            }
        });
    }

    /**
     * Runs on the calling thread. A null map clears the stored context; otherwise expiresAt is
     * truncated from its double to whole milliseconds, so 1500.9 becomes 1500, and a missing
     * expiresAt makes getDouble throw, which rejects the promise.
     */
    @ReactMethod
    public void updateAuthorizationContext(ReadableMap context, Promise promise) {
        try {
            if (context == null) {
                authStore.clearAuthorizationContext();
            } else {
                String accessToken = context.getString("accessToken");
                String refreshToken = context.getString("refreshToken");
                Instant instant = Instant.ofEpochMilli((long) context.getDouble("expiresAt"));
                authStore.setAuthorizationContext(new AuthorizationContext(accessToken, refreshToken, instant));
            }
            promise.resolve(true);
        } catch (Exception e) {
            logger.error("Call to ICM.updateAuthorizationContext failed: ", e);
            promise.reject(e);
        }
    }

    /**
     * Debug mode and base URL are applied before the session is handled. With no session,
     * preferences are cleared and area monitoring and tracking are stopped in the background, and
     * the promise resolves without waiting for that stop to finish.
     */
    @ReactMethod
    public void contextUpdated(ReadableMap updatedContext, Promise promise) {
        try {
            boolean isDebug = updatedContext.getBoolean("debugMode");
            MainApplication.setDebugMode(getCurrentActivity(), isDebug);

            String backendUrl = updatedContext.getString("apiUrl");
            authStore.setBaseUrl(backendUrl);

            ReadableMap newSession = updatedContext.getMap("session");
            if (newSession != null) {
                Session session;
                // The bridge map becomes a Session by round-tripping through JSON, so Gson fills
                // only fields whose serialized names match the map's keys.
                session = gson.fromJson(gson.toJson(newSession.toHashMap()), Session.class);
                authStore.updateFrom(session);
            } else {
                authStore.clearPreferences();
                execInBackground(() -> {
                    try {
                        areaOfInterestManagementService.stopMonitoringLocations();
                        activeTrackingHelper.stopReporting();
                    } catch (Exception e) {
                        logger.error("Failed to stop aoi and tracking monitors", e);
                    }
                });
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * The registration id is stored before the synchronous device save, then areas of interest are
     * refreshed; isCacheHit is false when the refresh returns no status.
     */
    @ReactMethod
    public void registerDevice(String registrationId, boolean isDebug, Promise promise) {
        execInBackground(() -> {
            try {
                logger.info("Registering device with registration id: " + registrationId);
                authStore.setRegistrationId(registrationId);
                userDeviceRegistrationHelper.saveOrUpdateUserDeviceSync();
                AreaOfInterestManagementService.AreaOfInterestRefreshStatus aoiRefreshStatus =
                        areaOfInterestManagementService.refreshRemoteAreasOfInterest(false, true, isDebug);

                WritableMap resultMap = Arguments.createMap();
                if (aoiRefreshStatus != null) {
                    resultMap.putBoolean("isCacheHit", aoiRefreshStatus.isCacheHit());
                } else {
                    resultMap.putBoolean("isCacheHit", false);
                }
                promise.resolve(resultMap);
            } catch (Exception e) {
                logger.error("Failed to register device", e);
                // Validation failures reject with their own code so JavaScript can tell them
                // apart; any other error rejects with the exception alone.
                if (e instanceof UserDeviceRegistrationHelper.RegisterDeviceValidationException) {
                    String code = ((UserDeviceRegistrationHelper.RegisterDeviceValidationException) e).getCode();
                    promise.reject(code, e);
                } else {
                    promise.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void refreshAois(Promise promise) {
        execInBackground(() -> {
            try {
                logger.info("Updating Areas of Interest");
                // Same refresh flags as registerDevice, except the last, which is always false
                // here.
                areaOfInterestManagementService.refreshRemoteAreasOfInterest(false, true, false);
                promise.resolve(true);
            } catch (Exception e) {
                logger.error("Failed to update Areas of Interest", e);
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void getUserDeviceId(Promise promise) {
        try {
            promise.resolve(authStore.getUserDeviceId());
        } catch (Exception e) {
            logger.error("Failed to get user device id", e);
            promise.reject(e);
        }
    }

    /**
     * Unknown or null levels log nothing yet still resolve true; calling equals on the constant
     * keeps a null level from throwing.
     */
    @ReactMethod
    public void log(String logLevel, String message, Promise promise) {
        try {
            if ("INFO".equals(logLevel)) {
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
            } else if ("DEBUG".equals(logLevel)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(message);
                }
            } else if ("WARN".equals(logLevel)) {
                if (logger.isWarnEnabled()) {
                    logger.warn(message);
                }
            } else if ("ERROR".equals(logLevel)) {
                if (logger.isErrorEnabled()) {
                    logger.error(message);
                }
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setLogLevel(String logLevel, Promise promise) {
        try {
            // The cast requires SLF4J to be bound to Logback; setting the root level affects every
            // logger that inherits from it, and an unrecognized name leaves the level unchanged
            // while still resolving true.
            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            if ("INFO".equals(logLevel)) {
                rootLogger.setLevel(Level.INFO);
            } else if ("DEBUG".equals(logLevel)) {
                rootLogger.setLevel(Level.DEBUG);
            } else if ("WARN".equals(logLevel)) {
                rootLogger.setLevel(Level.WARN);
            } else if ("ERROR".equals(logLevel)) {
                rootLogger.setLevel(Level.ERROR);
            }

            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    protected void sendTrackingUpdate(String notificationId, String isDebugMode, Promise promise) {
        execInBackground(() -> {
            if (this.activeTrackingHelper != null) {
                this.activeTrackingHelper.reportCurrentLocation(notificationId, promise);
                promise.resolve(true);
            } else {
                logger.error("Failed to inject ActiveTrackingHelper.");
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    protected void getCurrentTrackingEvents(Promise promise) {
        try {
            WritableNativeArray arrayOfEvents = new WritableNativeArray();
            // Ids are pushed in the order the stored collection yields them.
            for (String id : authStore.getTrackingEventIds()) {
                arrayOfEvents.pushString(id);
            }
            promise.resolve(arrayOfEvents);
        } catch (Exception e) {
            logger.error("Failed to get user device id", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    protected void attemptToStartActiveTracking(String eventId, String eventDateTime, String panicButtonData, Promise promise) {
        execInBackground(() -> {
            try {
                logger.info("User has requested active tracking for event " + eventId);
                if (this.activeTrackingHelper != null) {
                    if (StringUtils.isNotBlank(eventId)) {
                        this.activeTrackingHelper.startReporting(eventId, eventDateTime);
                        authStore.setPanicButtonData(panicButtonData);
                    } else {
                        this.activeTrackingHelper.startReporting();
                    }
                    promise.resolve(true);
                } else {
                    logger.error("Failed to inject ActiveTrackingHelper.");
                    promise.resolve(false);
                }
            } catch (Exception e) {
                logger.info("Failed to start active tracking for event " + eventId);
                promise.resolve(false);
            }
        });
    }

    @ReactMethod
    protected void getPanicEventData(Promise promise) {
        promise.resolve(authStore.getPanicButtonData());
    }


    @ReactMethod
    protected void clearPanicEventData(Promise promise) {
        execInBackground(() -> {
            authStore.setPanicButtonData("");
            promise.resolve(true);
        });
    }


    @ReactMethod
    protected void clearTrackingData(Promise promise) {
        execInBackground(() -> {
            authStore.setPanicButtonData("");
            authStore.clearTrackingEventIds();
            promise.resolve(true);
        });
    }

    @ReactMethod
    protected void getNativeStatus(Promise promise) {
        try {
            WritableNativeMap nativeStatus = new WritableNativeMap();
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                nativeStatus.putString("pushNotificationsStatus",
                        currentActivity.getResources().getString(aboutHelper.arePushNotificationsEnabled() ? R.string.about_activity_enabled : R.string.about_activity_disabled)
                );
                nativeStatus.putString("pushNotificationsAttempted",
                        currentActivity.getResources().getString(aboutHelper.arePushNotificationsEnabled() ? R.string.about_activity_enabled : R.string.about_activity_disabled)
                );
                nativeStatus.putString("locationEnabledStatus",
                        currentActivity.getResources().getString(aboutHelper.isLocationEnabled(currentActivity) ? R.string.about_activity_enabled : R.string.about_activity_disabled));
                nativeStatus.putString("backgroundLocationStatus",
                        currentActivity.getResources().getString(aboutHelper.getBackgroundAccessToLocationValue(currentActivity)));
                nativeStatus.putString("debug",
                        aboutHelper.getDebugString());
                promise.resolve(nativeStatus);
            } else {
                promise.resolve(null);
            }
        } catch (Exception e) {
            logger.error("Failed to get native status", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    protected void getDeviceLocation(Promise promise) {
        try {
            activeTrackingHelper.reportCurrentLocation(null, promise);
        } catch (Exception e) {
            logger.error("Failed to get device location", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    protected void bundleLogs(String extra, boolean share, Promise promise) {
        try {
            logSubmitter.bundle(extra, share);
            promise.resolve(true);
        } catch (Exception e) {
            logger.error("Couldn't bundle logs", e);
            promise.reject(e);
        }
    }
}
