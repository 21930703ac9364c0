/*
 * Checks what happens when the system, not the JavaScript app, drives the code: startup from the
 * manifest, package-replaced and boot broadcasts, a run of the periodic refresh job, location
 * provider switches, and the high-accuracy prompt shown when geofencing is unavailable. Each test
 * acts through broadcasts, services and Robolectric shadows. It then reads LocationPreferences,
 * the job scheduler, the backend's request log or the dialogs and activities that were started.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start and what the system triggers: boot, the periodic job, location setting changes.
 */
public class SystemTriggersTest extends AppTestBase {

    private JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void theAppStartsFromItsManifest() throws Exception {
        assertTrue(app instanceof MainApplication);
        // Startup registers the module as "ICM", creates the service channel and writes "Building
        // Google API client." to Logs/icmobile.log in the files dir.
        assertEquals("ICM", icm.getName());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(MainApplication.SERVICE_CHANNEL_ID));
        File log = new File(app.getFilesDir(), "Logs/icmobile.log");
        assertTrue(Files.readString(log.toPath()).contains("Building Google API client."));
    }

    @Test
    public void bootClearsLocationStateAndSchedulesTheRefresh() {
        signIn();
        LocationPreferences_ preferences = new LocationPreferences_(app);
        // Monitoring on and a nonzero lastUpdateMs are the state that boot is expected to reset.
        preferences.edit().isMonitoring().put(true).lastUpdateMs().put(5L).apply();

        // A package-replaced broadcast schedules the refresh job but leaves monitoring on; boot,
        // unlike it, turns monitoring off, sets lastUpdateMs to 0 and leaves a persisted job.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertTrue(preferences.isMonitoring().get());
        assertNotNull(jobScheduler().getPendingJob(PeriodicRefreshService.JOB_ID));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(preferences.isMonitoring().get());
        assertEquals(0L, (long) preferences.lastUpdateMs().get());
        assertTrue(jobScheduler().getPendingJob(PeriodicRefreshService.JOB_ID).isPersisted());
    }

    @Test
    public void thePeriodicJobRefreshesAreasAndDevice() {
        signIn();
        call(p -> icm.registerDevice("reg-1", false, p));
        settle();
        // Requests are counted first so that only the job's own requests are checked, and clearing
        // the last-update timestamp makes an area refresh due.
        int before = backend.requests().size();
        AreaOfInterestRefreshManager_.getInstance_(app).clearLastUpdateTimestamp();

        PeriodicRefreshService service = Robolectric.buildService(PeriodicRefreshService.class).create().get();
        // onStartJob returns true, which means the work goes on in the background, so the test
        // waits until the job reports finished.
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        List<String> requests = backend.requests().subList(before, backend.requests().size());
        // The job's first request fetches the areas, and it also updates this device, d1, with a
        // PUT.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /areas-of-interest"));
        assertTrue(requests.contains("PUT /users/u1/devices/d1"));
    }

    @Test
    public void locationSettingChangesStartOrStopMonitoring() {
        signIn();
        setLocationAccess(false);
        // Switching location off and then on is a provider change; monitoring starts after it, and
        // the areas are fetched exactly once.
        setLocationAccess(true);
        LocationPreferences_ preferences = new LocationPreferences_(app);
        // The provider change queues one refresh, five seconds later.
        waitFor(() -> preferences.isMonitoring().get());
        assertEquals(1, backend.requests().stream().filter(r -> r.startsWith("GET /areas-of-interest")).count());

        // Turning location off stops monitoring and empties the monitored ids.
        setLocationAccess(false);
        idle();
        assertFalse(preferences.isMonitoring().get());
        assertEquals("", preferences.monitoringGeoFenceIds().get());
    }

    @Test
    public void unavailableGeofencingPromptsOnceForHighAccuracy() {
        signIn();
        // Location providers are off while fine and background location are granted, so
        // refreshAois finds geofencing unavailable and shows a dialog. Its positive button starts
        // location source settings for a result with request code 1000.
        setLocationAccess(false);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        call(p -> icm.refreshAois(p));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity shadowActivity = shadowOf(activity.get());
        waitFor(() -> shadowActivity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult resolution = shadowActivity.getNextStartedActivityForResult();
        assertEquals(1000, resolution.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());

        // Once the dialog record is reset, a second refresh shows no dialog, so the prompt appears
        // only once.
        ShadowAlertDialog.reset();
        call(p -> icm.refreshAois(p));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
