/*
 * Drives the ICM module's device registration, logout and native status calls against the
 * in-process backend, and each test signs in first. Registration creates the user's device record
 * on the first call and answers from cache on the next. A backend refusal comes back as a
 * rejection carrying the backend's code. Logout is checked for what it reports to tracked events
 * and which devices it removes, and getNativeStatus for its push, location and
 * background-permission labels and its debug text. Backend state is edited inside synchronized
 * (backend) blocks so the edits don't interleave with requests the backend is serving.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacadeHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Device registration, logout and native status. */
public class DeviceRegistrationTest extends AppTestBase {

    /**
     * Every call uses the same registration id "reg-1" and the false flag, so repeated calls in
     * one test refer to the same device.
     */
    private Result register() {
        return call(p -> icm.registerDevice("reg-1", false, p));
    }

    @Test
    public void registerDeviceCreatesThenUpdatesThisDevice() {
        signIn();
        // Nothing is cached before the first registration, so isCacheHit is false; the device id
        // the module stored is then used to find the record in the backend.
        Result first = register();
        assertFalse(((ReadableMap) first.value).getBoolean("isCacheHit"));
        String id = (String) call(p -> icm.getUserDeviceId(p)).value;
        JsonObject device = backend.devices("u1").get(id);
        assertEquals("reg-1", device.get("deviceIdentifier").getAsString());
        // The device name joins the build values as "USER: MANUFACTURER - MODEL", os is the
        // release string, and build is the app version name and code, here "1.0.0 (1)".
        assertEquals(Build.USER + ": " + Build.MANUFACTURER + " - " + Build.MODEL, device.get("name").getAsString());
        assertEquals(Build.VERSION.RELEASE, device.get("os").getAsString());
        assertEquals("1.0.0 (1)", device.get("build").getAsString());
        // The first registration's work is allowed to settle before the second call, so that call
        // finds the state the first one left.
        settle();

        Result second = register();
        // The second call is a cache hit and updates instead of adding: the user still has one
        // device with the same id, and its presence holds the backend's current areas-of-interest
        // checksum.
        assertTrue(((ReadableMap) second.value).getBoolean("isCacheHit"));
        assertEquals(1, backend.devices("u1").size());
        assertEquals(id, call(p -> icm.getUserDeviceId(p)).value);
        assertEquals(backend.checksum(), backend.devices("u1").get(id).getAsJsonObject("presence").get("areasOfInterestChecksum").getAsString());
    }

    @Test
    public void registerDeviceRefusalsRejectWithTheirCodeAndAStaleChecksumRefreshesTheAreas() {
        signIn();
        JsonObject user = backend.users.get("u1");
        // Refusals are set on the backend's user record; with deviceLimit 0 the registration
        // rejects with DEVICE_LIMIT_EXCEEDED.
        synchronized (backend) {
            user.addProperty("deviceLimit", 0);
        }
        assertEquals("DEVICE_LIMIT_EXCEEDED", register().code);
        synchronized (backend) {
            user.addProperty("pushEnabled", false);
        }
        // The limit is still 0 and push is now off as well, and the rejection carries
        // PUSH_EXTENSION_DISABLED; neither refusal leaves a device record behind.
        assertEquals("PUSH_EXTENSION_DISABLED", register().code);
        assertTrue(backend.devices("u1").isEmpty());

        synchronized (backend) {
            user.addProperty("deviceLimit", 3);
            user.addProperty("pushEnabled", true);
        }
        // A successful registration, settled, stores the backend's current checksum on the device
        // before the areas are changed.
        register();
        settle();
        // The backend's areas change: the device's presence checksum is stale.
        synchronized (backend) {
            backend.aois.remove(1);
        }
        Result stale = register();
        // The refusal refreshed the areas, so the refresh that follows is a cache hit.
        assertTrue(((ReadableMap) stale.value).getBoolean("isCacheHit"));
    }

    @Test
    public void logoutReportsActiveEventsAndDeletesThisDevice() {
        signIn();
        // A second device d9 of the same user and an active event e3 are put straight into the
        // backend, so the test can check that logout leaves other devices alone and that it treats
        // a recently reported event differently.
        JsonObject other = JsonParser.parseString("{\"id\":\"d9\",\"deviceIdentifier\":\"other-device\"}").getAsJsonObject();
        synchronized (backend) {
            backend.devices("u1").put("d9", other);
            backend.events.put("e3", JsonParser.parseString("{\"id\":\"e3\",\"state\":\"active\"}").getAsJsonObject());
        }
        register();
        // Tracking e3 and moving once makes the module report exactly one activity for e3, which
        // gives e3 a recent report.
        call(p -> icm.attemptToStartActiveTracking("e3", null, null, p));
        moveTo(44.97, -93.26);
        waitFor(() -> backend.activities("e3").size() == 1);
        settle();
        // e1 was recorded after the last fix; e3 was reported less than a minute ago.
        AuthStore_.getInstance_(app).addTrackingEventId("e1");

        // Logout resolves true. e1 gets a "logged-out" activity, e3 keeps its single activity, and
        // only this device is deleted, so d9 is the one left.
        assertEquals(true, call(p -> icm.logout(p)).value);
        assertEquals("logged-out", backend.activities("e1").get(0).get("state").getAsString());
        assertEquals(1, backend.activities("e3").size());
        assertEquals(List.of("d9"), new ArrayList<>(backend.devices("u1").keySet()));

        // With the backend's tokens cleared, a second logout still resolves true.
        synchronized (backend) {
            backend.tokens.clear();
        }
        assertEquals(true, call(p -> icm.logout(p)).value);
    }

    @Test
    public void nativeStatusNamesTheAreasTheDeviceIsInsideAndMonitors() {
        signIn();
        register();
        call(p -> icm.attemptToStartActiveTracking("e1", null, null, p));
        moveTo(44.97, -93.26);
        // The geofence broadcast enqueues the transition job; run its work as the system would.
        GeofenceTransitionsJobIntentService service = Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get();
        // Of the broadcasts sent so far, only those addressed to GeofenceBroadcastReceiver are
        // passed to the service's onHandleWork.
        new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(GeofenceBroadcastReceiver.class.getName()))
                .forEach(service::onHandleWork);

        ReadableMap status = (ReadableMap) call(p -> icm.getNativeStatus(p)).value;
        assertEquals("Enabled", status.getString("pushNotificationsStatus"));
        assertEquals("Enabled", status.getString("locationEnabledStatus"));
        assertEquals("Granted", status.getString("backgroundLocationStatus"));
        String debug = status.getString("debug");
        // The debug text lists the areas the device is inside ("Head office", reached by the move)
        // before the monitored ones, which include "Warehouse", and it counts the active tracking
        // events.
        assertTrue(debug, debug.contains("Inside Areas of Interest:\nHead office\n\nMonitored Areas of Interest:\n"));
        assertTrue(debug, debug.contains("Warehouse"));
        assertTrue(debug, debug.contains("Tracking Events:\n1 active events found."));
    }

    @Test
    public void nativeStatusTellsMissingAccessAndNamesNamelessAreasByPlace() {
        signIn();
        // The silent aoi-update push carries one nameless circle p1 at longitude -93.26, latitude
        // 44.97 and radius 150; onReceived throws after handling it, which is caught here.
        Bundle push = new Bundle();
        push.putString("type", "aoi-update");
        push.putString("aois", "p1,circle,-93.26,44.97,150");
        try {
            ((MainApplication) app).getPushNotification(app, push, AppLifecycleFacadeHolder.get(), new AppLaunchHelper()).onReceived();
        } catch (Exception silentPush) {
            // not shown: the push only carried areas
        }
        // The wait ends only when the monitored geofence ids are exactly "p1".
        waitFor(() -> new LocationPreferences_(app).monitoringGeoFenceIds().get().equals("p1"));
        ReadableMap status = (ReadableMap) call(p -> icm.getNativeStatus(p)).value;
        // No device is registered in this test, and push status reads Disabled, where the test
        // above registers and reads Enabled.
        assertEquals("Disabled", status.getString("pushNotificationsStatus"));
        // A nameless area is listed by its id and its latitude and longitude in that order, "p1
        // (44.97,-93.26)".
        assertTrue(status.getString("debug"), status.getString("debug").contains("Monitored Areas of Interest:\np1 (44.97,-93.26)\n"));

        // Background location denied while a rationale may still be shown reads "Not available";
        // after location access is also switched off, it reads "Denied" and location reads
        // Disabled.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        assertEquals("Not available", ((ReadableMap) call(p -> icm.getNativeStatus(p)).value).getString("backgroundLocationStatus"));

        setLocationAccess(false);
        status = (ReadableMap) call(p -> icm.getNativeStatus(p)).value;
        assertEquals("Disabled", status.getString("locationEnabledStatus"));
        assertEquals("Denied", status.getString("backgroundLocationStatus"));
    }
}
