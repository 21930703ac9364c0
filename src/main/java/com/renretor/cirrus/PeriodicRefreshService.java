/*
 * Schedules a persisted job that repeats on an eight-hour period, needs any network and runs this
 * service. Each run checks authorization on the calling thread, then does the area refresh and the
 * user device update in one background task and reports the job finished from there, whatever the
 * outcome.
 */
package com.renretor.cirrus;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the areas of interest and the user device every eight hours, the age at which
 * AreaOfInterestRefreshManager counts the cached areas as expired.
 */
public class PeriodicRefreshService extends JobService {

    private static final Logger logger = LoggerFactory.getLogger(PeriodicRefreshService.class);

    public static final int JOB_ID = 2000;
    /**
     * 8 h = 8 × 60 × 60 × 1000 = 28,800,000 ms.
     */
    private static final long REFRESH_PERIOD_MILLIS = 1000L * 60 * 60 * 8;

    /**
     * With replaceExisting false, an already pending job is left as it is.
     */
    public static void scheduleJob(Context context, boolean replaceExisting) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling the same id again replaces the pending job and restarts its period, which
        // this check avoids.
        if (!replaceExisting && jobScheduler.getPendingJob(JOB_ID) != null) {
            logger.info("Periodic refresh job already scheduled");
            return;
        }
        // Persisting across reboots needs the RECEIVE_BOOT_COMPLETED permission, otherwise
        // scheduling throws.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, PeriodicRefreshService.class))
                .setPeriodic(REFRESH_PERIOD_MILLIS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        logger.info("Scheduling periodic refresh job");
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Location is on and fine location is granted.
     */
    public static boolean locationServicesEnabledAndHaveCorrectPermissions(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location being off.
        return locationManager != null && locationManager.isLocationEnabled()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AuthStore_.getInstance_(this).isAuthorized()) {
            logger.info("Periodic refresh skipped: signed out");
            // False tells the system no work is pending, so this run ends at once and the next one
            // comes with the period.
            return false;
        }
        BackgroundExecutor.execute(() -> {
            try {
                logger.info("Periodic refresh of areas of interest and user device");
                // The arguments are useCachedIfFresh true, allowResetWithoutPermission false and
                // suppressPrompt true, so a cache still fresh may be used and no prompt is shown;
                // the returned status is not used.
                AreaOfInterestManagementServiceImpl_.getInstance_(this).refreshRemoteAreasOfInterest(true, false, true);
                // Runs after the area refresh, in the same background task, and only when that
                // refresh did not throw.
                UserDeviceRegistrationHelper_.getInstance_(this).saveOrUpdateUserDeviceSync();
            } catch (Exception e) {
                logger.error("Periodic refresh failed", e);
            } finally {
                // In finally so the job is released even on failure; false asks for no extra
                // reschedule, since the period brings the next run.
                jobFinished(params, false);
            }
        });
        // True keeps the job open until the background task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to reschedule when it stops the job early; the background task is
        // not cancelled here and still calls jobFinished.
        return true;
    }
}
