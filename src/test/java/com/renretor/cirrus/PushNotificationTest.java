/*
 * Builds pushes the way the push library hands them to the app, through
 * MainApplication.getPushNotification, and checks what onReceived does with each kind. A displayed
 * alert posts a notification and can play a tone. An aoi-update push is refused for display, but
 * it replaces the cached and monitored areas and reschedules the periodic refresh. Any other typed
 * push is refused. Without location access an aoi-update broadcasts the location-needed action,
 * and that action's receiver posts one service-channel notification.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacadeHolder;
import com.wix.reactnativenotifications.core.notification.IPushNotification;
import com.wix.reactnativenotifications.core.notification.IPushNotification.InvalidNotificationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Pushes as the push library delivers them, and the location-needed broadcast they can lead to. */
public class PushNotificationTest extends AppTestBase {

    /**
     * Arguments alternate key and value, and each pair becomes a string extra; for example
     * push("mi", "m2") yields a bundle with mi=m2.
     */
    private IPushNotification push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return ((MainApplication) app).getPushNotification(app, bundle, AppLifecycleFacadeHolder.get(),
                new AppLaunchHelper());
    }

    /** A silent aoi-update push: never shown, and it (re)schedules the periodic refresh. */
    private void aoiPush(String aois) {
        // Cancelling all jobs first means the pending job found afterwards was scheduled by this
        // push.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        // onReceived throws InvalidNotificationException for an aoi-update push, which is what
        // keeps it from being shown.
        assertThrows(InvalidNotificationException.class,
                () -> push("type", "aoi-update", "aois", aois).onReceived());
        assertNotNull(jobs.getPendingJob(PeriodicRefreshService.JOB_ID));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Set<String> monitoredIds() {
        String ids = new LocationPreferences_(app).monitoringGeoFenceIds().get();
        // An empty stored string means no ids; "".split(",") would give one empty id, so the empty
        // case is handled first.
        return ids.isEmpty() ? Set.of() : Set.of(ids.split(","));
    }

    @Test
    public void displayedPushPostsNotificationAndPlaysTone() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of each MediaPlayer the app creates, and registering
        // media info for the tone's data source lets Robolectric prepare it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String tone = "android.resource://com.renretor.cirrus/raw/alarm";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // In a displayed push, "m" is the title, "b" the body and "a" names the raw tone; "alarm"
        // posts on icmobile_channel_02 and starts a player on the raw alarm resource.
        push("mi", "m1", "m", "Fire drill", "b", "Leave by the east stairs", "a", "alarm").onReceived();

        Notification notification = notifications().get(0);
        assertEquals("Fire drill", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Leave by the east stairs",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("icmobile_channel_02", notification.getChannelId());
        assertEquals(DataSource.toDataSource(tone), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The user lowers the channel in the system settings: the next alert plays no tone.
        app.getSystemService(NotificationManager.class).getNotificationChannel("icmobile_channel_02")
                .setImportance(NotificationManager.IMPORTANCE_LOW);
        // At low importance the alert is still posted (two notifications in total), but no new
        // player is created, so the list of players keeps its single entry.
        push("mi", "m3", "m", "Drill over", "a", "alarm").onReceived();
        assertEquals(2, notifications().size());
        assertEquals(1, players.size());
    }

    @Test
    public void pushWithoutTextGetsPlaceholdersAndUnknownSilentPushIsRefused() throws Exception {
        // A push carrying only "mi" gets "No Subject" and "No Body"; a typed push other than
        // aoi-update is refused even though it has a title, and it adds no notification.
        push("mi", "m2").onReceived();
        Notification notification = notifications().get(0);
        assertEquals("No Subject", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("No Body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        assertThrows(InvalidNotificationException.class, () -> push("type", "something-else", "m", "x").onReceived());
        assertEquals(1, notifications().size());
    }

    @Test
    public void aoiUpdatePushResetsGeofencesAndEmptyOneStopsMonitoring() {
        signIn();
        // Areas are separated by "|", and each is id,shape,longitude,latitude,radius: a1 is cached
        // with coordinates [-93.26, 44.97] and radius 150 m, as the asserts below check.
        aoiPush("a1,circle,-93.26,44.97,150|a2,circle,-93.1,44.95,300");
        waitFor(() -> monitoredIds().equals(Set.of("a1", "a2")));
        AreaOfInterest a1 = AreaOfInterestDB_.getInstance_(app).getCachedAreasOfInterest().stream()
                .filter(aoi -> aoi.getId().equals("a1")).findFirst().get();
        assertEquals(44.97f, a1.getGeometryValue().getGeometry().getCoordinates().get(1), 0f);
        assertEquals(-93.26f, a1.getGeometryValue().getGeometry().getCoordinates().get(0), 0f);
        assertEquals(150, (int) a1.getGeometryValue().getProperties().getRadiusInM());

        // An empty area list clears the monitored ids and turns monitoring off.
        aoiPush("");
        waitFor(() -> monitoredIds().isEmpty() && !new LocationPreferences_(app).isMonitoring().get());
    }

    @Test
    public void aoiUpdatePushWithoutLocationPermissionCachesAndAsksForLocation() {
        signIn();
        // With location access off, the areas are still cached, nothing is monitored, and the
        // location-needed action is broadcast instead.
        setLocationAccess(false);
        aoiPush("a1,circle,-93.26,44.97,150|a2,circle,-93.1,44.95,300");
        assertEquals(Set.of("a1", "a2"), AreaOfInterestDB_.getInstance_(app).getCachedAreasOfInterest().stream()
                .map(AreaOfInterest::getId).collect(Collectors.toSet()));
        assertTrue(monitoredIds().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NotificationSenderBroadcastReceiver.ON_LOCATION_NEEDED_ACTION.equals(i.getAction())));
    }

    @Test
    public void locationNeededBroadcastPostsOneNotificationOpeningMainActivity() {
        // The broadcast is limited to this package and sent with a receiver permission, so only
        // receivers holding ON_NOTIFICATION get it.
        Intent locationNeeded = new Intent(NotificationSenderBroadcastReceiver.ON_LOCATION_NEEDED_ACTION)
                .setPackage(app.getPackageName());
        app.sendBroadcast(locationNeeded, "com.renretor.cirrus.ON_NOTIFICATION");
        idle();

        Notification notification = notifications().get(0);
        // The notification uses SERVICE_CHANNEL_ID, the channel exists once the broadcast has been
        // handled, and the content intent opens MainActivity.
        assertEquals(MainApplication.SERVICE_CHANNEL_ID, notification.getChannelId());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(MainApplication.SERVICE_CHANNEL_ID));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Even after the first notification is cancelled, a second broadcast posts nothing.
        notificationManager.cancelAll();
        app.sendBroadcast(locationNeeded, "com.renretor.cirrus.ON_NOTIFICATION");
        idle();
        assertTrue(notifications().isEmpty());
    }
}
