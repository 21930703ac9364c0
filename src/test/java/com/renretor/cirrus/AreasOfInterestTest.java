/*
 * Checks the areas-of-interest path from end to end. refreshAois fetches the backend's areas into
 * the AreaOfInterestDB cache and registers them as geofences, whose ids and monitoring flag are
 * stored in LocationPreferences_. One test enters an area by replaying the geofence broadcasts
 * into the transition job and then checks the presence the backend receives. The last two tests
 * work on the cache and its checksum directly, without signing in.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AreasOfInterestTest extends AppTestBase {

    private List<String> cachedIds() {
        // Sorted, so the comparisons don't depend on the order in which the database returns rows.
        return AreaOfInterestDB_.getInstance_(app).getCachedAreasOfInterest().stream()
                .map(AreaOfInterest::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void refreshAoisCachesAndMonitorsTheBackendsAreas() {
        signIn();
        call(p -> icm.refreshAois(p));
        LocationPreferences_ preferences = new LocationPreferences_(app);
        // The flag is set by background work, so the test polls it instead of reading it once.
        waitFor(() -> preferences.isMonitoring().get());

        assertEquals(Arrays.asList("a1", "a2"), cachedIds());
        // The monitored ids are stored as one comma-separated string, such as "a2,a1"; splitting
        // and sorting it makes the check independent of order.
        assertEquals(Arrays.asList("a1", "a2"), Arrays.stream(preferences.monitoringGeoFenceIds().get().split(",")).sorted().collect(Collectors.toList()));

        // The cached checksum now matches the backend's, so the next refresh is a cache hit.
        AreaOfInterestManagementService service = AreaOfInterestManagementServiceImpl_.getInstance_(app);
        assertEquals(backend.checksum(), service.getCurrentCachedChecksum());
        assertTrue(service.refreshRemoteAreasOfInterest(false, true, true).isCacheHit());

        // When the backend drops a2, the next refresh leaves it out of the monitored ids.
        synchronized (backend) {
            backend.aois.removeIf(a -> a.get("id").getAsString().equals("a2"));
        }
        call(p -> icm.refreshAois(p));
        // Waits for the background refresh to finish before the stored ids are read.
        settle();
        assertEquals("a1", preferences.monitoringGeoFenceIds().get());
    }

    @Test
    public void enteringAnAreaIsStoredAndSentWithTheDevicesPresence() {
        signIn();
        call(p -> icm.registerDevice("reg-1", false, p));
        LocationPreferences_ preferences = new LocationPreferences_(app);
        waitFor(() -> preferences.isMonitoring().get());

        moveTo(44.97, -93.26);
        // Each geofence broadcast enqueues the transition job; run its work as the system would.
        GeofenceTransitionsJobIntentService service = Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get();
        // A copy of the broadcast list is streamed, and only the broadcasts addressed to
        // GeofenceBroadcastReceiver are handed to the job.
        new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(GeofenceBroadcastReceiver.class.getName()))
                .forEach(service::onHandleWork);

        assertEquals("a1", preferences.insideGeoFenceIds().get());
        // moveTo reports 12 m accuracy, which is stored as the last reported accuracy.
        assertEquals(12, (int) preferences.lastReportedAccuracy().get());
        waitFor(() -> {
            // The device may still carry the presence it was first sent with (none, or JSON null).
            JsonElement presence = backend.devices("u1").values().iterator().next().get("presence");
            // Only a JSON object whose areaOfInterestIds is exactly ["a1"] ends the wait; a
            // missing or null presence keeps it polling.
            return presence != null && presence.isJsonObject()
                    && presence.getAsJsonObject().getAsJsonArray("areaOfInterestIds").toString().equals("[\"a1\"]");
        });
    }

    @Test
    public void theCacheReplacesAndPurgesItsAreas() {
        AreaOfInterestDB db = AreaOfInterestDB_.getInstance_(app);
        db.resetAreasOfInterest(Arrays.asList(new AreaOfInterest("x", 1f, 2f, 10), new AreaOfInterest("y", 3f, 4f, 20)));
        db.resetAreasOfInterest(new ArrayList<>(List.of(new AreaOfInterest("z", 5f, 6f, 30))));
        // The second reset replaces the whole cache: x and y are gone and only z remains.
        assertEquals(List.of("z"), cachedIds());
        AreaOfInterest cached = db.getCachedAreasOfInterest().get(0);
        assertEquals(new AreaOfInterest("z", 5f, 6f, 30), cached);
        // The two floats z was built with, 5f then 6f, come back from its geometry in reverse
        // order.
        assertEquals(Arrays.asList(6f, 5f), cached.getGeometryValue().getGeometry().getCoordinates());

        db.purgeAreasOfInterest();
        assertEquals(List.of(), cachedIds());
        // A fresh database runs every upgrade step up to version 9.
        assertEquals(9, new DatabaseHelper(app).getReadableDatabase().getVersion());
    }

    @Test
    public void theChecksumIgnoresOrderAndFollowsEachArea() {
        AreaOfInterestDB db = AreaOfInterestDB_.getInstance_(app);
        AreaOfInterestManagementService service = AreaOfInterestManagementServiceImpl_.getInstance_(app);
        db.resetAreasOfInterest(Arrays.asList(new AreaOfInterest("x", 1f, 2f, 10), new AreaOfInterest("y", 3f, 4f, 20)));
        String checksum = service.getCurrentCachedChecksum();
        assertEquals(32, checksum.length());

        db.resetAreasOfInterest(Arrays.asList(new AreaOfInterest("y", 3f, 4f, 20), new AreaOfInterest("x", 1f, 2f, 10)));
        // Swapping the order of the same two areas leaves the checksum unchanged.
        assertEquals(checksum, service.getCurrentCachedChecksum());

        db.resetAreasOfInterest(Arrays.asList(new AreaOfInterest("x", 1f, 2f, 11), new AreaOfInterest("y", 3f, 4f, 20)));
        // Changing only x's last value from 10 to 11 changes the checksum.
        assertNotEquals(checksum, service.getCurrentCachedChecksum());
    }
}
