/*
 * Drives active tracking through the ICM module as the JavaScript side would, then checks what the
 * backend receives. Each test signs in, starts tracking one or more events, and then feeds
 * locations through the shadowed LocationManager or calls sendTrackingUpdate. It reads the posted
 * activities back from the backend by event id. The checks cover the started and updated states
 * and the payload shape, with coordinates longitude first. They also cover the panic data and the
 * list of tracked events, and how completion, clearing and a resume with location denied change
 * them.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.karumi.dexter.DexterActivity;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Active tracking and resuming with active tracking events. */
public class ActiveTrackingTest extends AppTestBase {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** Signs in, registers the device and starts tracking e1 with panic data. */
    private void startTracking() {
        signIn();
        // Registering first gives the user a device id, which the first test expects to find in
        // each posted activity.
        call(p -> icm.registerDevice("reg-1", false, p));
        call(p -> icm.attemptToStartActiveTracking("e1", "2024-05-01T10:00:00Z", "{\"panic\":1}", p));
    }

    private List<Object> trackingEvents() {
        // The promise resolves with a native array of event ids; toArrayList turns it into a plain
        // list, so it can be compared with List.of.
        return ((WritableNativeArray) call(p -> icm.getCurrentTrackingEvents(p)).value).toArrayList();
    }

    private static String coordinates(JsonObject activity) {
        // Returns geometryValue.geometry.coordinates as JSON text; a location at latitude 44.97
        // and longitude -93.26 reads "[-93.26,44.97]".
        return activity.getAsJsonObject("geometryValue").getAsJsonObject("geometry").get("coordinates").toString();
    }

    @Test
    public void reportsLocationsOfAnEventUntilTheBackendCompletesIt() {
        startTracking();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.97);
        fix.setLongitude(-93.26);
        fix.setAccuracy(8f);
        fix.setBearing(45f);
        fix.setSpeed(3f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The device update that registerDevice set off may restart reporting in the background too.
        waitFor(() -> !backend.activities("e1").isEmpty());

        JsonObject started = backend.activities("e1").get(0);
        assertEquals("started", started.get("state").getAsString());
        assertEquals(call(p -> icm.getUserDeviceId(p)).value, started.get("deviceId").getAsString());
        // The 8f accuracy is posted as the integer 8 under accuracyInM, while bearing and speed
        // keep their decimals.
        assertEquals("[-93.26,44.97]", coordinates(started));
        assertEquals("{\"accuracyInM\":8,\"bearing\":45.0,\"speedInMetersPerSec\":3.0}",
                started.getAsJsonObject("geometryValue").get("properties").toString());
        assertEquals(90, started.get("pollingIntervalSecs").getAsInt());
        assertEquals(List.of("e1"), trackingEvents());
        assertEquals("{\"panic\":1}", call(p -> icm.getPanicEventData(p)).value);
        assertEquals(Map.of("lat", 44.97, "lng", -93.26), ((WritableNativeMap) call(p -> icm.getDeviceLocation(p)).value).toHashMap());

        // Takes the backend's lock, as every test here does before changing its data.
        synchronized (backend) {
            backend.events.get("e1").addProperty("state", "completed");
        }
        // The forced update finds e1 completed on the backend. The app then drops it from the
        // tracked events, clears the panic data to "" and emits onTrackingEventComplete with the
        // event id.
        call(p -> icm.sendTrackingUpdate("e1", "false", p));
        assertEquals(List.of(), trackingEvents());
        assertEquals("", call(p -> icm.getPanicEventData(p)).value);
        assertTrue(reactContext.emittedEvents.contains(new AbstractMap.SimpleImmutableEntry<>("onTrackingEventComplete", "e1")));
    }

    @Test
    public void reportsWithinTheMinimumIntervalOnlyWhenForced() {
        startTracking();
        moveTo(44.97, -93.26);
        waitFor(() -> !backend.activities("e1").isEmpty());
        moveTo(44.98, -93.27);
        // The second move comes within the minimum interval after the first report, so no second
        // activity is posted.
        assertEquals(1, backend.activities("e1").size());

        // Forcing the update posts the latest location, 44.98 and -93.27, as an "updated"
        // activity, even inside the interval.
        call(p -> icm.sendTrackingUpdate("e1", "false", p));
        JsonObject updated = backend.activities("e1").get(1);
        assertEquals("updated", updated.get("state").getAsString());
        assertEquals("[-93.27,44.98]", coordinates(updated));

        // Clearing the panic data leaves e1 tracked; only clearTrackingData empties the list.
        call(p -> icm.clearPanicEventData(p));
        assertEquals("", call(p -> icm.getPanicEventData(p)).value);
        assertEquals(List.of("e1"), trackingEvents());
        call(p -> icm.clearTrackingData(p));
        assertEquals(List.of(), trackingEvents());
    }

    @Test
    public void forcedUpdatesPostTheFetchedLocationForActiveEventsOnly() {
        // e11 is seeded as active before sign-in, so the backend accepts activities for it.
        synchronized (backend) {
            backend.events.put("e11", JsonParser.parseString("{\"id\":\"e11\",\"state\":\"active\"}").getAsJsonObject());
        }
        signIn();
        call(p -> icm.attemptToStartActiveTracking("e11", null, null, p));
        // No location update has come yet; the device knows where it is.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.97);
        fix.setLongitude(-93.26);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With no location update received yet, the forced update posts the LocationManager's last
        // known GPS location.
        call(p -> icm.sendTrackingUpdate("e11", "false", p));
        assertEquals("[-93.26,44.97]", coordinates(backend.activities("e11").get(0)));

        // e1 is not active, though its id is part of e11's; once started, both are listed.
        call(p -> icm.sendTrackingUpdate("e1", "false", p));
        assertTrue(backend.activities("e1").isEmpty());
        call(p -> icm.attemptToStartActiveTracking("e1", null, null, p));
        // Tracked events are listed in the order they were started: e11 before e1.
        assertEquals(List.of("e11", "e1"), trackingEvents());
    }

    @Test
    public void resumingWithAnActiveEventPromptsOnceForLocationThenReports() {
        // Location is off and every location permission is denied before sign-in, so starting
        // tracking posts a "permission-denied" activity instead of a position.
        setLocationAccess(false);
        signIn();
        call(p -> icm.attemptToStartActiveTracking("e1", "2024-05-01T10:00:00Z", "", p));
        assertEquals("permission-denied", backend.activities("e1").get(0).get("state").getAsString());

        // Two pause and resume cycles, yet one prompt is expected below: the prompt is shown only
        // once.
        activity.pause().resume();
        activity.pause().resume();
        idle();
        // Only alert dialogs whose message mentions knowing the location are counted, so other
        // dialogs shown meanwhile don't change the count.
        List<Dialog> prompts = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("knowing your location")).collect(Collectors.toList());
        assertEquals(1, prompts.size());

        // OK opens the location settings and asks for fine location alone, then for background.
        ((AlertDialog) prompts.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The latest started activity comes first: the permission request over the settings page.
        Intent permissionRequest = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Building the request activity from the captured intent lets the test see which
        // permissions it asks for and answer them.
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, permissionRequest).setup().get();
        assertEquals(List.of(FINE), List.of(shadowOf(request).getLastRequestedPermission().requestedPermissions));
        // The grant is recorded on the app before the result is delivered, so permission checks
        // made in the callback see it as granted.
        shadowOf(app).grantPermissions(FINE);
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode, new String[] { FINE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        // After fine location is granted, a second request activity starts and asks only for
        // background location.
        request = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                List.of(shadowOf(request).getLastRequestedPermission().requestedPermissions));

        // Opened again with location usable, and no earlier location update request running.
        activity.pause().stop().destroy();
        // Location is switched on and permitted before the new activity is set up, so resuming
        // with e1 still tracked can start location updates.
        setLocationAccess(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        moveTo(44.97, -93.26);
        List<JsonObject> posted = backend.activities("e1");
        // The last posted activity is the one checked, because the "permission-denied" one and any
        // others come before it.
        JsonObject last = posted.get(posted.size() - 1);
        assertEquals("started", last.get("state").getAsString());
        assertEquals("[-93.26,44.97]", coordinates(last));
    }
}
