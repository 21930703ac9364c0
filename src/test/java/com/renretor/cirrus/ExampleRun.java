/*
 * Walks one session through the module in the order the JavaScript app uses it and prints each
 * result: contextUpdated with the backend URL and the session, then the tokens, device
 * registration, the device id and an area refresh. A silent aoi-update push then delivers two
 * areas. The run waits until p1 is monitored, prints the native status and prints the requests the
 * backend received. It prints results and asserts nothing.
 */
package com.renretor.cirrus;

import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacadeHolder;

import java.util.Map;

import org.junit.Test;

/**
 * The README's start: the app under Robolectric against the backend stand-in, driven the way the
 * JavaScript app and the push service drive it.
 */
public class ExampleRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("Backend stand-in: " + backend.baseUrl());
        Map<String, Object> session = Map.of("userId", "u1", "name", "User One", "email", "u1@example.com");
        print("contextUpdated", call(p -> icm.contextUpdated(map("debugMode", false, "apiUrl", backend.baseUrl(), "session", session), p)));
        // expiresAt is a double of epoch milliseconds one hour (3_600_000 ms) from now.
        print("updateAuthorizationContext", call(p -> icm.updateAuthorizationContext(map("accessToken", "seed-access-1",
                "refreshToken", "seed-refresh-1", "expiresAt", (double) (System.currentTimeMillis() + 3600_000L)), p)));
        print("registerDevice", call(p -> icm.registerDevice("example-registration-id", false, p)));
        print("getUserDeviceId", call(p -> icm.getUserDeviceId(p)));
        print("refreshAois", call(p -> icm.refreshAois(p)));

        Bundle push = new Bundle();
        push.putString("type", "aoi-update");
        push.putString("aois", "p1,circle,-93.26,44.97,150|p2,circle,-93.1,44.95,300");
        try {
            ((MainApplication) app).getPushNotification(app, push, AppLifecycleFacadeHolder.get(), new AppLaunchHelper()).onReceived();
        } catch (Exception e) {
            System.out.println("silent aoi-update push handled, not shown: " + e.getMessage());
        }
        waitFor(() -> new LocationPreferences_(app).monitoringGeoFenceIds().get().contains("p1"));

        print("getNativeStatus", call(p -> icm.getNativeStatus(p)));
        System.out.println("Backend received: " + backend.requests());
    }

    private static void print(String method, Result result) {
        // A Result without an error prints its value; otherwise it prints "rejected" with its code
        // and error.
        System.out.println("ICM." + method + " -> " + (result.error == null ? result.value
                : "rejected " + result.code + ": " + result.error));
    }
}
